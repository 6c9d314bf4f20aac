/*
 * Reads an mchat element's from, to and expires attributes into the bundle. Any nested read_report
 * element is handed to a ReadReportParser on the same thread, and that parser sends its own
 * message from its own bundle.
 */
package com.valdator.xmpp.response;

import android.os.Handler;

import com.valdator.xmpp.Actions;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MChatParser extends DefaultParser {

	public MChatParser(XmlPullParser parser, Handler reciverHandler) {
		super(parser, reciverHandler);
		action = Actions.MCHAT_RESPONSE;
	}

	@Override
	public void run() {
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("mchat")) {
						data.putString("from", parser.getAttributeValue(null, "from"));
						data.putString("to", parser.getAttributeValue(null, "to"));
						// Long.parseLong throws NumberFormatException for an expires value that is
						// absent or not numeric, and that exception is not one of those caught
						// below.
						data.putLong("expires", Long.parseLong(parser.getAttributeValue(null, "expires")));
					} else 	if (parser.getName().equals("read_report")) {
						new ReadReportParser(parser, reciverHandler).run();
					} 
				}
				eventType = parser.next();
			}// while
		} catch (XmlPullParserException e) {
			logger.throwing(LogoutParser.class.getName(), "run", e);
		} catch (IOException e) {
			logger.throwing(LogoutParser.class.getName(), "run", e);
		}
	}
}
