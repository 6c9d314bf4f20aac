/*
 * Common contract for outgoing requests, with one logger shared by every implementation through
 * this interface.
 */
package com.valdator.xmpp.request;

import java.io.OutputStream;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlSerializer;

public interface Entity {
    static final Logger logger = Logger.getLogger("com.mChat");

    OutputStream getStream();

    void makeXML(XmlSerializer xmlSerializer, OutputStream outputStream);
}
