/*
 * Pulls the bound jid out of a bind reply and sends it as a BIND_RESPONSE message when the closing
 * jid tag is reached.
 */
package com.valdator.xmpp.response;

import android.os.Handler;

import com.valdator.xmpp.Actions;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IqBindParser extends DefaultParser {
	public IqBindParser(XmlPullParser parser, Handler reciverHandler) {
		super(parser, reciverHandler);
		action = Actions.BIND_RESPONSE;
	}

	@Override
	public void run() {
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("jid")) {
						// The parser is advanced here to read the text directly inside jid. If
						// that next event is not text, no "jid" is stored, and the END_TAG check
						// below does not see that event because eventType still holds START_TAG.
						int event = parser.next();
						if (event == XmlPullParser.TEXT) {
							data.putString("jid", parser.getText());
						}
					}
				}

				if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("jid")) {
						endParse();
						return;
					}
				}
				eventType = parser.next();
			}// while
		} catch (XmlPullParserException e) {
			logger.throwing(IqBindParser.class.getName(), "run", e);
		} catch (IOException e) {
			logger.throwing(IqBindParser.class.getName(), "run", e);
		}
	}
}
