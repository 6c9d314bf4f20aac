/*
 * Streams a roster reply to the receiver handler as ROSTER_RESPONSE messages, one for each contact
 * item.
 */
package com.valdator.xmpp.response;

import android.os.Handler;

import com.valdator.app.MChatApp;
import com.valdator.xmpp.Actions;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IqRosterParser extends DefaultParser {
	public IqRosterParser(XmlPullParser parser, Handler reciverHandler) {
		super(parser, reciverHandler);
		action = Actions.ROSTER_RESPONSE;
	}

	@Override
	public void run() {
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT &&  
					!MChatApp.getApplicationState().equals(MChatApp.AppState.LOGOUT) &&
					!MChatApp.getApplicationState().equals(MChatApp.AppState.GO_OFFLINE)) {

				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("query")) {
						logger.info("-= Roster start =-");
					} else if (parser.getName().equals("item")) {
						// The item's jid, name and subscription attributes are sent at once
						// through endParse, which then leaves a new bundle for the next item. An
						// attribute that is absent is stored as null.
						data.putString("jid", parser.getAttributeValue(null, "jid"));
						data.putString("name", parser.getAttributeValue(null, "name"));
						data.putString("subscription", parser.getAttributeValue(null, "subscription"));
						endParse();
					}
				}

				if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("query")) {
						// After the items, one more message with a null jid marks the end of the
						// roster. There is no return here, so reading continues until the document
						// ends or the app state becomes LOGOUT or GO_OFFLINE.
						data.putString("jid", null);
						logger.info("-= Roster end =-");
						endParse();
					}
				}
				eventType = parser.next();
			}// while
		} catch (XmlPullParserException e) {
			logger.throwing(IqRosterParser.class.getName(), "run", e);
		} catch (IOException e) {
			logger.throwing(IqRosterParser.class.getName(), "run", e);
		}
	}
}
