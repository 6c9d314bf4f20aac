/*
 * Sends an empty PRESENCE_END message at once, without reading from the parser or moving it.
 */
package com.valdator.xmpp.response;

import android.os.Handler;

import com.valdator.xmpp.Actions;

import org.xmlpull.v1.XmlPullParser;

public class PresenceEndParser extends DefaultParser {
	
	public PresenceEndParser(XmlPullParser parser, Handler reciverHandler) {
		super(parser, reciverHandler);
		action = Actions.PRESENCE_END;
	}

	@Override
	public void run() {
		endParse();
	}

}
