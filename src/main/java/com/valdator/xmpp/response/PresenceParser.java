/*
 * Turns presence stanzas into PRESENCE_RESPONSE messages. Attributes of the presence tag are
 * copied under their own names, and the text of show and photo children is stored as "show" and
 * "photo".
 */
package com.valdator.xmpp.response;

import android.os.Handler;

import com.valdator.xmpp.Actions;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PresenceParser extends DefaultParser {

	public PresenceParser(XmlPullParser parser, Handler reciverHandler) {
		super(parser, reciverHandler);
		action = Actions.PRESENCE_RESPONSE;
	}

	@Override
	public void run() {
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("presence")) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							data.putString(parser.getAttributeName(i),
									parser.getAttributeValue(i));
						}
					}else if (parser.getName().equals("show")) {
						parser.next();
						data.putString("show", parser.getText());
					} else if (parser.getName().equals("photo")) {
						parser.next();
						data.putString("photo", parser.getText());
					}
				}
				if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("presence")) {						
						// No return follows, so each closing presence tag sends one message and
						// the loop goes on to later presence stanzas. Each of those starts from
						// the fresh bundle that endParse leaves.
						endParse();
					}
				}
				eventType = parser.next();
			}// while
		} catch (XmlPullParserException e) {
			logger.throwing(PresenceParser.class.getName(), "run", e);
		} catch (IOException e) {
			logger.throwing(PresenceParser.class.getName(), "run", e);
		}
	}
}
