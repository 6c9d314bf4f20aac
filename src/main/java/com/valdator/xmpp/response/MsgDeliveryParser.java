/*
 * Reads the text of a msg_delivery element into the "msg_delivery" key. It sends that as a
 * MESSAGE_DELIVERY message when the element closes, unless the app state becomes LOGOUT or
 * GO_OFFLINE first.
 */
package com.valdator.xmpp.response;

import android.os.Handler;

import com.valdator.app.MChatApp;
import com.valdator.xmpp.Actions;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MsgDeliveryParser extends DefaultParser {

	public MsgDeliveryParser(XmlPullParser parser, Handler reciverHandler) {
		super(parser, reciverHandler);
		action = Actions.MESSAGE_DELIVERY;
	}

	@Override
	public void run() {
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT &&  
					!MChatApp.getApplicationState().equals(MChatApp.AppState.LOGOUT) &&
					!MChatApp.getApplicationState().equals(MChatApp.AppState.GO_OFFLINE)) {
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("msg_delivery")) {
						// eventType still holds START_TAG after this step, so the loop's own next
						// call reaches the closing tag when the element holds only text. For an
						// empty element, this call lands on the closing tag itself, and the loop
						// then steps past it.
						parser.next();
						data.putString("msg_delivery", parser.getText());
					}
				}
				if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("msg_delivery")) {
						endParse();
						return;
					}
				}
				eventType = parser.next();
			}// while
		} catch (XmlPullParserException e) {
			logger.throwing(MsgDeliveryParser.class.getName(), "run", e);
		} catch (IOException e) {
			logger.throwing(MsgDeliveryParser.class.getName(), "run", e);
		}
	}
}
