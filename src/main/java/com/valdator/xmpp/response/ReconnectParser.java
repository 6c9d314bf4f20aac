/*
 * Reads the text of a reconnect element into "ip" and sends it as a RECONNECT_RESPONSE message
 * when that element closes.
 */
package com.valdator.xmpp.response;

import android.os.Handler;

import com.valdator.xmpp.Actions;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ReconnectParser extends DefaultParser {

	public ReconnectParser(XmlPullParser parser, Handler reciverHandler) {
		super(parser, reciverHandler);
		action = Actions.RECONNECT_RESPONSE;
	}

	@Override
	public void run() {
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("reconnect")) {
						// This step reads the element's text. eventType still holds START_TAG, so
						// the loop's next call reaches the closing reconnect tag when the element
						// holds only text.
						parser.next();
						data.putString("ip", parser.getText());
					} 
				}

				if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("reconnect")) {
						endParse();
						return;
					}
				}
				eventType = parser.next();
			}// while
		} catch (XmlPullParserException e) {
			logger.throwing(ReconnectParser.class.getName(), "run", e);
		} catch (IOException e) {
			logger.throwing(ReconnectParser.class.getName(), "run", e);
		}
	}
}
