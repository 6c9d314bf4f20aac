/*
 * Reads a delivery_report element into a DELIVERY_REPORT_RESPONSE message. The opening tag's
 * "from" attribute and the element's text, stored as "hash", go into the bundle, and the closing
 * tag sends it and returns.
 */
package com.valdator.xmpp.response;

import android.os.Handler;

import com.valdator.app.MChatApp;
import com.valdator.xmpp.Actions;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeliveryReportParser extends DefaultParser {

	public DeliveryReportParser(XmlPullParser parser, Handler reciverHandler) {
		super(parser, reciverHandler);
		action = Actions.DELIVERY_REPORT_RESPONSE;
	}

	@Override
	public void run() {
		try {
			int eventType = parser.getEventType();
			// The application state is checked before each event, and the loop stops without
			// sending anything once that state is LOGOUT or GO_OFFLINE.
			while (eventType != XmlPullParser.END_DOCUMENT && 
					!MChatApp.getApplicationState().equals(MChatApp.AppState.LOGOUT) &&
					!MChatApp.getApplicationState().equals(MChatApp.AppState.GO_OFFLINE)) {

				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("delivery_report")) {
						data.putString("from", parser.getAttributeValue(null, "from"));
					}
				}

				if (eventType == XmlPullParser.TEXT) {
					data.putString("hash", parser.getText());
				}

				if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("delivery_report")) {
						endParse();
						return;
					}
				}
				eventType = parser.next();
			}// while
		} catch (XmlPullParserException e) {
			logger.throwing(IqVCardParser.class.getName(), "run", e);
		} catch (IOException e) {
			logger.throwing(IqVCardParser.class.getName(), "run", e);
		}
	}
}
