/*
 * Base of the response parsers: holds the pull parser the caller has positioned, the handler that
 * receives results, and a bundle that subclasses fill while reading.
 */
package com.valdator.xmpp.response;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valdator.xmpp.Actions;

import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;

public abstract class DefaultParser implements Runnable {

	protected XmlPullParser parser;

	protected Handler reciverHandler;
	protected Bundle data;
	protected Actions action;
	protected static Logger logger = Logger.getLogger("com.mChat");

	protected DefaultParser(XmlPullParser parser, Handler reciverHandler) {
		super();
		this.parser = parser;
		this.reciverHandler = reciverHandler;
		this.data = new Bundle();
	}

	/**
	 * Sends the bundle with the subclass's action as the message obj, and sends nothing when the
	 * action is null. The fresh bundle lets a parser that reports several times start each message
	 * empty.
	 */
	protected void endParse() {
		if (action != null) {
			Message message = reciverHandler.obtainMessage();
			message.obj = action;
			message.setData(data);
			message.sendToTarget();
			data = new Bundle();
		}
	}
}
