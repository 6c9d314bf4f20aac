/*
 * Collects a vCard reply into a VCARD_RESPONSE message. The text of FN and BINVAL is stored under
 * those names, and the closing vCard tag sends the bundle and ends the run.
 */
package com.valdator.xmpp.response;

import android.os.Handler;

import com.valdator.app.MChatApp;
import com.valdator.xmpp.Actions;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IqVCardParser extends DefaultParser {

	public IqVCardParser(XmlPullParser parser, Handler reciverHandler, String id) {
		super(parser, reciverHandler);
		action = Actions.VCARD_RESPONSE;
		// The id is put in the bundle only when one is given, so callers that pass null get no
		// "id" key.
		if (id != null)
			data.putString("id", id);
	}

	@Override
	public void run() {
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT &&  
					!MChatApp.getApplicationState().equals(MChatApp.AppState.LOGOUT) &&
					!MChatApp.getApplicationState().equals(MChatApp.AppState.GO_OFFLINE)) {

				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("FN")) {
						// The parser is moved one event forward to read the element's text. If the
						// element is empty, the value stored is whatever getText returns for that
						// next event.
						parser.next();
						data.putString("FN", parser.getText());
					} else if (parser.getName().equals("BINVAL")) {
						parser.next();
						data.putString("BINVAL", parser.getText());
					}
				}

				if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("vCard")) {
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
