/*
 * Turns a broadcast element into a BROADCAST message for the receiver handler. Every attribute of
 * the opening tag is copied into the bundle under its own name, and text events are stored as
 * "message". The closing broadcast tag sends the bundle and ends the run.
 */
package com.valdator.xmpp.response;

import android.os.Handler;

import com.valdator.xmpp.Actions;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BroadcastParser extends DefaultParser {
	public BroadcastParser(XmlPullParser parser, Handler reciverHandler) {
		super(parser, reciverHandler);
		action = Actions.BROADCAST;
	}

	@Override
	public void run() {
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("broadcast")) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							data.putString(parser.getAttributeName(i),
									parser.getAttributeValue(i));
						}
					}
				}

				if (eventType == XmlPullParser.TEXT) {
					// Each text event overwrites the one before it, so only the last text chunk
					// read before the closing tag is sent.
					data.putString("message", parser.getText());
				}

				if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("broadcast")) {
						endParse();
						return;
					}
				}
				eventType = parser.next();
			}// while
		} catch (XmlPullParserException e) {
			logger.throwing(BroadcastParser.class.getName(), "run", e);
		} catch (IOException e) {
			logger.throwing(BroadcastParser.class.getName(), "run", e);
		}
	}
}
