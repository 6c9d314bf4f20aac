/*
 * Wraps one delivery id in a msg_delivery element, escapes it and writes it as UTF-8 bytes
 * directly to the given stream, then flushes. Equality and hashing depend only on that id, so two
 * instances built for the same id are interchangeable as set members or map keys.
 */
package com.valdator.xmpp.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public class MessageDelivery implements Entity {
    private String msgDelivery;

    public MessageDelivery(String msgDelivery) {
        this.msgDelivery = msgDelivery;
    }

    @Override
    public void makeXML(XmlSerializer xmlSerializer, OutputStream outputStream) {
        try {
            StringBuilder string = new StringBuilder()
                    .append("<").append("msg_delivery").append(">")
                    .append(escapeXml(msgDelivery))
                    .append("</").append("msg_delivery").append(">");

            outputStream.write(string.toString().getBytes("UTF-8"));
            outputStream.flush();
        } catch (IOException e) {
            logger.throwing(MessageDelivery.class.getName(), "makeXML", e);
        }
    }

    /**
     * null becomes the literal text "null", and & is replaced before the other characters so that
     * their entities stay intact.
     */
    private static String escapeXml(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    @Override
    public OutputStream getStream() {
        return new ByteArrayOutputStream();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MessageDelivery)) return false;

        MessageDelivery that = (MessageDelivery) o;

        // Negation of a null-safe inequality: it is true when both ids are null or both are equal
        // strings.
        return !(msgDelivery != null ? !msgDelivery.equals(that.msgDelivery) : that.msgDelivery != null);

    }

    @Override
    public int hashCode() {
        // Agrees with equals: a null id hashes to 0, otherwise the string's own hash is used.
        return msgDelivery != null ? msgDelivery.hashCode() : 0;
    }
}
