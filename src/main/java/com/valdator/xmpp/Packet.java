/*
 * Turns a request Entity into XML and writes it to the socket's output stream. The entity supplies
 * its own buffer stream and writes itself through the shared XmlSerializer; the buffer's text is
 * then sent as UTF-8 and flushed.
 */
package com.valdator.xmpp;

import android.util.Xml;

import com.valdator.xmpp.request.Auth;
import com.valdator.xmpp.request.Entity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlSerializer;

public final class Packet {
	private static Logger logger = Logger.getLogger("com.mChat");

	private XmlSerializer serializer;
	private OutputStream outputStream;

	public Packet(OutputStream outputStream) {
		this.outputStream = outputStream;
		serializer = Xml.newSerializer();
	}

	/**
	 * Synchronized so that a second caller cannot switch the serializer's output in the middle of
	 * a write.
	 */
	public synchronized <T extends Entity> void send(T data)
			throws IOException {

		final OutputStream os = data.getStream();
		serializer.setOutput(os, "UTF-8");
		data.makeXML(serializer, os);
		serializer.flush();
		// the auth element carries the token and its digest, so only its name is logged
		logger.info("=>> " + (data instanceof Auth ? "<auth/>" : os.toString()));
		outputStream.write(os.toString().getBytes("UTF-8"));
		outputStream.flush();
	}
}
