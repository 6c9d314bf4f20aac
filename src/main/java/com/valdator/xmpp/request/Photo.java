/*
 * Builds an iq get request with an empty vcard-temp vCard child, asking the to address for its
 * vCard, and writes it as UTF-8 bytes to the given stream. Unlike the chat-state classes, the
 * constructor takes from before to, so argument order matters at call sites. The XmlSerializer is
 * not used.
 */
package com.valdator.xmpp.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public class Photo implements Entity {

    private String from;
    private String to;

    public Photo(String from, String to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public void makeXML(XmlSerializer xmlSerializer, OutputStream outputStream) {
        try {
            // The escaped to value also serves as the iq id, so to alice@host gives
            // id="alice@host". A reply that echoes the id therefore names the contact it belongs
            // to.
            StringBuilder string = new StringBuilder()
                    .append("<").append("iq").append(" ")
                    .append("from").append("=").append("\"").append(escapeXml(from)).append("\"")
                    .append(" ")
                    .append("to").append("=").append("\"").append(escapeXml(to)).append("\"")
                    .append(" ")
                    .append("type").append("=").append("\"").append("get").append("\"")
                    .append(" ")
                    .append("id").append("=").append("\"").append(escapeXml(to)).append("\"")
                    .append('>')
                    .append("<").append("vCard")
                    .append(" ")
                    .append("xmlns").append("=").append("\"").append("vcard-temp").append("\"")
                    .append("/>")
                    .append("</").append("iq").append('>');

            outputStream.write(string.toString().getBytes("UTF-8"));
            outputStream.flush();
        } catch (IOException e) {
            logger.throwing(Photo.class.getName(), "makeXML", e);
        }
    }

    /**
     * null is written as "null". & must be replaced first so the entities for <, >, quotes and
     * apostrophes are not escaped again.
     */
    private static String escapeXml(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    @Override
    public OutputStream getStream() {
        return new ByteArrayOutputStream();
    }
}
