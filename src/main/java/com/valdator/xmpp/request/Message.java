/*
 * Represents an outgoing chat message. The constructor captures recipient, sender, type, body and
 * a delivery id, and stamps the creation time. makeXML writes a message stanza with those
 * attributes and a body element as UTF-8 to the given stream. equals and hashCode cover the five
 * text fields but not the timestamp, so a copy with a different timestamp still matches the
 * original in collections.
 */
package com.valdator.xmpp.request;

import com.valdator.tools.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public class Message implements Entity {
    private String to;
    private String from;
    private String type;
    private String body;
    /**
     * Delivery id, written as the msg_delivery attribute and included in equality.
     */
    private String msgDelivery;
    /**
     * Milliseconds since the epoch, set in the constructor and replaceable through setTimestamp;
     * it is left out of equals and hashCode.
     */
    private Long timestamp;


    public Message(String to, String from, String type, String body, String msgDelivery) {
        this.to = to;
        this.from = from;
        this.type = type;
        this.body = body;
        this.msgDelivery = msgDelivery;
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public void makeXML(XmlSerializer xmlSerializer, OutputStream outputStream) {

        try {
            // Attribute values go through escapeXml, while the body is converted by
            // Util.replaceSymbols with false instead, so the body's encoding is decided there and
            // not by this class.
            StringBuilder string = new StringBuilder()
                    .append("<").append("message").append(" ")
                    .append("msg_delivery").append("=").append("\"").append(escapeXml(msgDelivery)).append("\"")
                    .append(" ")
                    .append("from").append("=").append("\"").append(escapeXml(from)).append("\"")
                    .append(" ")
                    .append("to").append("=").append("\"").append(escapeXml(to)).append("\"")
                    .append(" ")
                    .append("type").append("=").append("\"").append(escapeXml(type)).append("\"")
                    .append(">")
                    .append("<").append("body").append(">")
                    .append(Util.replaceSymbols(body, false))
                    .append("</").append("body").append(">")
                    .append("</").append("message").append(">");

            outputStream.write(string.toString().getBytes("UTF-8"));
            outputStream.flush();
        } catch (IOException e) {
            logger.throwing(Message.class.getName(), "makeXML", e);
        }
    }

    /**
     * A null value is written as "null". & is handled first so that entities added by the later
     * replacements are not escaped twice.
     */
    private static String escapeXml(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    @Override
    public OutputStream getStream() {
        return new ByteArrayOutputStream();
    }

    public String getMsgDelivery() {
        return msgDelivery;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Message)) return false;

        Message message = (Message) o;

        // Each field is compared null-safely: two nulls count as equal, and one null against a
        // value does not.
        if (to != null ? !to.equals(message.to) : message.to != null) return false;
        if (from != null ? !from.equals(message.from) : message.from != null) return false;
        if (msgDelivery != null ? !msgDelivery.equals(message.msgDelivery) : message.msgDelivery != null) return false;
        if (type != null ? !type.equals(message.type) : message.type != null) return false;
        return body != null ? body.equals(message.body) : message.body == null;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal messages get equal hashes. For example,
        // two messages differing only in timestamp hash the same.
        int result = to != null ? to.hashCode() : 0;
        result = 31 * result + (from != null ? from.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (body != null ? body.hashCode() : 0);
        result = 31 * result + (msgDelivery != null ? msgDelivery.hashCode() : 0);
        return result;
    }
}
