/*
 * Builds a chat message stanza that carries a chat-state gone element and writes it as UTF-8 bytes
 * directly to the given OutputStream, ignoring the XmlSerializer. The sender and recipient are
 * escaped into double-quoted attributes, while the message type and chatstates namespace are
 * fixed. No state changes after construction, so makeXML can be called again to produce the same
 * bytes.
 */
package com.valdator.xmpp.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public class Gone implements Entity {

    private String to;
    private String from;

    public Gone(String to, String from) {
        this.to = to;
        this.from = from;
    }

    @Override
    public void makeXML(XmlSerializer xmlSerializer, OutputStream outputStream) {
        try {
            StringBuilder string = new StringBuilder()
                    .append("<").append("message").append(" ")
                    .append("from").append("=").append("\"").append(escapeXml(from)).append("\"")
                    .append(" ")
                    .append("to").append("=").append("\"").append(escapeXml(to)).append("\"")
                    .append(" ")
                    .append("type").append("=").append("\"").append("chat").append("\"")
                    .append(">")
                    .append("<").append("gone")
                    .append(" ")
                    .append("xmlns").append("=").append("\"")
                    .append("http://jabber.org/protocol/chatstates").append("\"")
                    .append("/>")
                    .append("</").append("message").append(">");

            // Explicit UTF-8 keeps non-ASCII addresses independent of the platform charset, and
            // the flush pushes the stanza out right away.
            outputStream.write(string.toString().getBytes("UTF-8"));
            outputStream.flush();
        } catch (IOException e) {
            logger.throwing(Gone.class.getName(), "makeXML", e);
        }
    }

    /**
     * A null value becomes the text "null". & goes first so the entities added after it are not
     * double-escaped: x&"y" becomes x&amp;&quot;y&quot;.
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
