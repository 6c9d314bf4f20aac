/*
 * Builds one MESSAGE_RESPONSE message from a message stanza. Attributes of the message tag are
 * copied under their own names. A chat-state child (active, inactive, gone, composing or paused)
 * sets "state" to that name, and the body text becomes "body". The closing message tag sends the
 * bundle and returns, and the loop also stops without sending once the app state is LOGOUT or
 * GO_OFFLINE.
 */
package com.valdator.xmpp.response;

import android.os.Handler;

import com.valdator.app.MChatApp;
import com.valdator.xmpp.Actions;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageParser extends DefaultParser {

	public MessageParser(XmlPullParser parser, Handler reciverHandler) {
		super(parser, reciverHandler);
		action = Actions.MESSAGE_RESPONSE;
	}

	@Override
	public void run() {
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT && 
					!MChatApp.getApplicationState().equals(MChatApp.AppState.LOGOUT) &&
					!MChatApp.getApplicationState().equals(MChatApp.AppState.GO_OFFLINE)) {
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("message")) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							data.putString(parser.getAttributeName(i),
									parser.getAttributeValue(i));
						}//for
					} else if (parser.getName().equals("active")) { 
						// Each chat-state element overwrites "state", so when several appear the
						// last one read is the one sent.
						data.putString("state", "active");
					} else if (parser.getName().equals("inactive")) { 
						data.putString("state", "inactive");
					} else if (parser.getName().equals("gone")) { 
						data.putString("state", "gone");
					} else if (parser.getName().equals("composing")) {
						data.putString("state", "composing");
					} else if (parser.getName().equals("paused")) { 
						data.putString("state", "paused");
					} else if (parser.getName().equals("body")) {
						// This step reads the text directly inside body. For an empty body it
						// lands on body's own end tag instead, and only the message end tag
						// matters to the loop.
						parser.next();
						data.putString("body", parser.getText());
					} 
				}//if
				if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("message")) {
						endParse();
						return;
					}
				}
				eventType = parser.next();
			}// while
		} catch (XmlPullParserException e) {
			logger.throwing(MessageParser.class.getName(), "run", e);
		} catch (IOException e) {
			logger.throwing(MessageParser.class.getName(), "run", e);
		}
	}
}
