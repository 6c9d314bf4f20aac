/*
 * Waits for the closing pong tag, then sends a PONG message to the receiver handler and stops,
 * ignoring every other event. Nothing is sent if the document ends first.
 */
package com.valdator.xmpp.response;

import android.os.Handler;

import com.valdator.xmpp.Actions;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PongParser extends DefaultParser {
	public PongParser(XmlPullParser parser, Handler reciverHandler) {
		super(parser, reciverHandler);
		action = Actions.PONG;
	}

	@Override
	public void run() {
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.END_TAG) {
					// Nothing is ever put in the bundle, so the PONG message carries an empty
					// bundle.
					if (parser.getName().equals("pong")) {
						endParse();
						return;
					}
				}
				eventType = parser.next();
			}// while
		} catch (XmlPullParserException e) {
			logger.throwing(PongParser.class.getName(), "run", e);
		} catch (IOException e) {
			logger.throwing(PongParser.class.getName(), "run", e);
		}
	}
}
