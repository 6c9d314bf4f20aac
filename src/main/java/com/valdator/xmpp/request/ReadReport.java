/*
 * Collects message hashes for a read report. addHash appends to an ordered list and returns this
 * for chaining. makeXML writes one read_report element with an escaped from attribute and the
 * escaped hashes separated by single spaces, as UTF-8 bytes to the given stream. Hashes added
 * after makeXML only appear in a later call.
 */
package com.valdator.xmpp.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class ReadReport implements Entity {

    private String from;
    private List<String> hashList;

    public ReadReport(String from) {
        this.from = from;
        hashList = new LinkedList<String>();
    }

    public ReadReport addHash(String hash)
    {
        // Duplicates are kept and a null is accepted, which escapeXml later writes as "null".
        hashList.add(hash);
        return this;
    }

    private static String escapeXml(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    @Override
    public OutputStream getStream() {
        return new ByteArrayOutputStream();
    }

    @Override
    public void makeXML(XmlSerializer xmlSerializer, OutputStream outputStream) {
        try {
            StringBuilder string = new StringBuilder()
                    .append("<")
                    .append("read_report")
                    .append(" ")
                    .append("from")
                    .append("=")
                    .append("\"")
                    .append(escapeXml(from))
                    .append("\"")
                    .append(">");

            // The flag puts a space before every hash except the first, so hashes a, b and c give
            // "a b c". With no hashes the element has no content.
            boolean firstDone = false;
            for (final String hash : hashList) {
                if(!firstDone) {
                    firstDone = true;
                } else {
                    string.append(" ");
                }
                string.append(escapeXml(hash));
            }
            string.append("</")
                    .append("read_report")
                    .append(">");

            outputStream.write(string.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            logger.throwing(ReadReport.class.getName(), "makeXML", e);
        }
    }
}
