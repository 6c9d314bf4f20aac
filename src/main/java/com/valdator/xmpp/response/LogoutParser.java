/*
 * Sends a LOGOUT_RESPONSE message whenever a logoutok element starts.
 */
package com.valdator.xmpp.response;

import android.os.Handler;

import com.valdator.xmpp.Actions;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LogoutParser extends DefaultParser {

	public LogoutParser(XmlPullParser parser, Handler reciverHandler) {
		super(parser, reciverHandler);
		action = Actions.LOGOUT_RESPONSE;
	}

	@Override
	public void run() {
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("logoutok")) {
						// No return follows the send, so reading continues to the end of the
						// document and each further logoutok start sends another message.
						endParse();
					}
				}//if

				eventType = parser.next();
			}// while
		} catch (XmlPullParserException e) {
			logger.throwing(LogoutParser.class.getName(), "run", e);
		} catch (IOException e) {
			logger.throwing(LogoutParser.class.getName(), "run", e);
		}
	}
}
