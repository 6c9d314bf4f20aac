/*
 * Writes an iq get with id roster, holding an empty query in the jabber:iq:roster namespace,
 * through the XmlSerializer; in XMPP this is the request for the contact list. The outputStream
 * argument is unused.
 */
package com.valdator.xmpp.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public class Roster implements Entity {

    @Override
    public void makeXML(XmlSerializer xmlSerializer, OutputStream outputStream) {
        try {
            xmlSerializer.startTag("", "iq")
                    .attribute("", "type", "get")
                    .attribute("", "id", "roster");

            // startTag, attribute and endTag chain on the serializer, so the query element opens
            // and closes with no content.
            xmlSerializer.startTag("", "query")
                    .attribute("", "xmlns", "jabber:iq:roster")
                    .endTag("", "query");

            xmlSerializer.endTag("", "iq");
        } catch (IOException e) {
            logger.throwing(Roster.class.getName(), "makeXML", e);
        }
    }

    @Override
    public OutputStream getStream() {
        return new ByteArrayOutputStream();
    }

    @Override
    public String toString() {
        return "Roster{" +
                '}';
    }
}
