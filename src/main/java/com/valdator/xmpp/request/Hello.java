/*
 * Starts the XML document as standalone UTF-8 and opens a stream element in the jabber streams
 * namespace through the XmlSerializer, without closing it. The outputStream argument is ignored.
 */
package com.valdator.xmpp.request;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public final class Hello implements Entity {
    @Override
    public OutputStream getStream() {
        return new ByteArrayOutputStream();
    }

    @Override
    public void makeXML(XmlSerializer xmlSerializer, OutputStream outputStream) {
        try {
            xmlSerializer.startDocument(Xml.Encoding.UTF_8.name(), true);
            xmlSerializer.startTag("http://etherx.jabber.org/streams", "stream");
        } catch (IOException e) {
            logger.throwing(Hello.class.getName(), "makeXML", e);
        }
    }
}
