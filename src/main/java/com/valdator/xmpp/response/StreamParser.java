/*
 * Skips every event until the closing stream:features tag, then sends an empty HOST_CONNECTED
 * message and stops. Nothing inside the features is read.
 */
package com.valdator.xmpp.response;

import android.os.Handler;

import com.valdator.xmpp.Actions;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StreamParser extends DefaultParser {
	public StreamParser(XmlPullParser parser, Handler reciverHandler) {
		super(parser, reciverHandler);
		action = Actions.HOST_CONNECTED;
	}

	@Override
	public void run() {
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (eventType == XmlPullParser.END_TAG) {
					// The match includes the "stream:" prefix, which getName reports only when
					// namespace processing is off.
					if (parser.getName().equals("stream:features")) {
						endParse();
						return;
					}
				}
				eventType = parser.next();
			}// while
		} catch (XmlPullParserException e) {
			logger.throwing(StreamParser.class.getName(), "run", e);
		} catch (IOException e) {
			logger.throwing(StreamParser.class.getName(), "run", e);
		}
	}
}
