/*
 * Reads a read_report element into a READ_REPORT_RESPONSE message. The opening tag's "from"
 * attribute and the element's text, stored as "hash", are sent when the closing tag arrives.
 */
package com.valdator.xmpp.response;

import android.os.Handler;

import com.valdator.app.MChatApp;
import com.valdator.xmpp.Actions;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ReadReportParser extends DefaultParser {

	public ReadReportParser(XmlPullParser parser, Handler reciverHandler) {
		super(parser, reciverHandler);
		action = Actions.READ_REPORT_RESPONSE;
	}

	@Override
	public void run() {
		try {
			int eventType = parser.getEventType();
			// The first event comes from getEventType rather than a new next call, so parsing can
			// begin with the parser already on the read_report start tag, as when MChatParser
			// hands it over. The loop stops without sending once the app state is LOGOUT or
			// GO_OFFLINE.
			while (eventType != XmlPullParser.END_DOCUMENT &&  
					!MChatApp.getApplicationState().equals(MChatApp.AppState.LOGOUT) &&
					!MChatApp.getApplicationState().equals(MChatApp.AppState.GO_OFFLINE)) {

				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("read_report")) {
						data.putString("from", parser.getAttributeValue(null, "from"));
					} 
				}

				if (eventType == XmlPullParser.TEXT) {
					data.putString("hash", parser.getText());
				}

				if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("read_report")) {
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
