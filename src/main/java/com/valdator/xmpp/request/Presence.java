/*
 * Builds a presence stanza through the XmlSerializer. It carries the given priority and an x
 * element in the vcard-temp:x:update namespace that holds an empty photo element. The outputStream
 * argument is unused.
 */
package com.valdator.xmpp.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public final class Presence implements Entity {
    private String priority;

    public Presence(String priority) {
        this.priority = priority;
    }

    @Override
    public OutputStream getStream() {
        return new ByteArrayOutputStream();
    }

    @Override
    public void makeXML(XmlSerializer xmlSerializer, OutputStream outputStream) {

        try {
            xmlSerializer.startTag("", "presence");
            {
                xmlSerializer.startTag("", "priority");
                // The priority string is written as text just as given; no numeric check or
                // default is applied here.
                xmlSerializer.text(priority);
                xmlSerializer.endTag("", "priority");

                // Nesting matters: photo must open and close inside x, and x must close before
                // presence.
                xmlSerializer.startTag("", "x").attribute("", "xmlns", "vcard-temp:x:update");
                {
                    xmlSerializer.startTag("", "photo");
                    xmlSerializer.endTag("", "photo");
                }
                xmlSerializer.endTag("", "x");
            }
            xmlSerializer.endTag("", "presence");
        } catch (IOException e) {
            logger.throwing(Presence.class.getName(), "makeXML", e);
        }
    }

    @Override
    public String toString() {
        return "Presence{" +
                "priority='" + priority + '\'' +
                '}';
    }
}
