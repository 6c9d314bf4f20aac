/*
 * Writes a resource-binding iq of type set with id bind through the XmlSerializer, with a bind
 * element in the xmpp-bind namespace and a resource element with the fixed text FBXMPP. The brace
 * blocks only mirror the element nesting, and each startTag must be closed by its endTag in
 * reverse order. The outputStream argument is unused.
 */
package com.valdator.xmpp.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public final class Bind implements Entity {
    @Override
    public OutputStream getStream() {
        return new ByteArrayOutputStream();
    }

    @Override
    public void makeXML(XmlSerializer xmlSerializer, OutputStream outputStream) {

        try {
            xmlSerializer.startTag("", "iq")
                    .attribute("", "type", "set")
                    .attribute("", "id", "bind");
            {
                xmlSerializer.startTag("", "bind")
                        .attribute("", "xmlns", "urn:ietf:params:xml:ns:xmpp-bind");
                {
                    xmlSerializer.startTag("", "resource");
                    xmlSerializer.text("FBXMPP");
                    xmlSerializer.endTag("", "resource");
                }
                xmlSerializer.endTag("", "bind");
            }
            xmlSerializer.endTag("", "iq");

        } catch (IOException e) {
            logger.throwing(Bind.class.getName(), "makeXML", e);
        }
    }

    @Override
    public String toString() {
        // Returns an empty string, so logging this request shows nothing.
        return "";
    }
}
