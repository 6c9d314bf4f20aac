/*
 * Dispatches an iq stanza to a parser chosen by its id and type attributes. Its action is null, so
 * it never sends a message itself. It hands the same pull parser to the chosen parser and returns,
 * so only that parser reads the rest of the stanza. Bind replies are parsed on the current thread,
 * while vcard replies, roster replies and other results with an id are parsed on new named
 * threads.
 */
package com.valdator.xmpp.response;

import android.os.Handler;

import com.valdator.app.MChatApp;
import com.valdator.tools.Util;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IqParser extends DefaultParser {

	public IqParser(XmlPullParser parser, Handler reciverHandler) {
		super(parser, reciverHandler);
		action = null;
	}

	@Override
	public void run() {
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT &&  
					!MChatApp.getApplicationState().equals(MChatApp.AppState.LOGOUT) &&
					!MChatApp.getApplicationState().equals(MChatApp.AppState.GO_OFFLINE)) {
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("iq")) {
						if (parser.getAttributeValue(null, "id").equals("bind")) {
							new IqBindParser(parser, reciverHandler).run();
							return;
						}
						if (parser.getAttributeValue(null, "id").equals("vcard")) {
							new Thread(new IqVCardParser(parser, reciverHandler, null), "VCARD").start();
							return;
						}
						if (parser.getAttributeValue(null, "id").equals("roster")) {
							new Thread(new IqRosterParser(parser, reciverHandler), "ROSTER").start();
							return;
						}
						// Any other non-empty id with type "result" is treated as a vCard reply.
						// The id is passed along so the VCARD_RESPONSE bundle carries it.
						if (!Util.isEmpty(parser.getAttributeValue(null, "id")) && 
								"result".equals(parser.getAttributeValue(null, "type"))) {
							new Thread(new IqVCardParser(parser, reciverHandler, parser.getAttributeValue(null, "id")), "VCARD").start();
							return;
						}
					}// if
				}
				eventType = parser.next();
			}// while
		} catch (XmlPullParserException e) {
			logger.throwing(IqParser.class.getName(), "run", e);
		} catch (IOException e) {
			logger.throwing(IqParser.class.getName(), "run", e);
		}
	}
}
