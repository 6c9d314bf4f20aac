/*
 * Writes an iq get with id vcard containing an empty vCard element in the vcard-temp namespace via
 * the XmlSerializer. Because there is no to attribute, in XMPP it addresses the sender's own
 * account. The outputStream argument is unused.
 */
package com.valdator.xmpp.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public class VCard implements Entity {

    @Override
    public void makeXML(XmlSerializer xmlSerializer, OutputStream outputStream) {
        try {
            xmlSerializer.startTag("", "iq")
                    .attribute("", "type", "get")
                    .attribute("", "id", "vcard");
            // The vCard element is closed right away, leaving it empty before the iq is closed.
            xmlSerializer.startTag("", "vCard")
                    .attribute("", "xmlns", "vcard-temp")
                    .endTag("", "vCard");
            xmlSerializer.endTag("", "iq");
        } catch (IOException e) {
            logger.throwing(VCard.class.getName(), "makeXML", e);
        }
    }

    @Override
    public OutputStream getStream() {
        return new ByteArrayOutputStream();
    }
}
