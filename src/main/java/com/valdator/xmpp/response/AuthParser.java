/*
 * Reads an authentication reply from the shared pull parser and reports it to the receiver handler
 * as an AUTH_RESPONSE message. A success element sets "type" to "success" and copies each of its
 * attributes under its own name, and text inside it is stored as "mchat-session". A failure
 * element sets "type" to "failure". The closing tag of either element sends the bundle through
 * endParse and ends the run.
 */
package com.valdator.xmpp.response;

import android.os.Handler;

import com.valdator.xmpp.Actions;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class AuthParser extends DefaultParser {
	public AuthParser(XmlPullParser parser, Handler reciverHandler) {
		super(parser, reciverHandler);
		action = Actions.AUTH_RESPONSE;
	}

	@Override
	public void run() {
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("success")) {
						data.putString("type", "success");
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							data.putString(parser.getAttributeName(i),
									parser.getAttributeValue(i));
						}
					} else if (parser.getName().equals("failure")) {
						data.putString("type", "failure");
					}
				}
				if (eventType == XmlPullParser.TEXT) {
					// Text is stored only once the bundle's type is "success", so text that
					// follows a failure element is not kept.
					if (data.getString("type").equals("success")) {
						data.putString("mchat-session", parser.getText());
					}
				}
				if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("success")
							|| parser.getName().equals("failure")) {
						endParse();
						return;
					}
				}
				eventType = parser.next();
			}// while
		} catch (XmlPullParserException e) {
			logger.throwing(AuthParser.class.getName(), "run", e);
		} catch (IOException e) {
			logger.throwing(AuthParser.class.getName(), "run", e);
		}
	}
}
