/*
 * Wraps another Entity in an xmchat envelope. It writes the opening xmchat tag with escaped from
 * and to values and an expiry, then an xmchat-body tag, lets the inner entity write itself into
 * the same stream, and closes both tags. For its content to land between the body tags, the inner
 * entity has to write to outputStream directly, as the string-building requests do.
 */
package com.valdator.xmpp.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public class XMChatRequest implements Entity {

    private Entity entity;
    private String from;
    private String to;

    public XMChatRequest(Entity entity, String from, String to) {
        this.entity = entity;
        this.from = from;
        this.to = to;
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
    public void makeXML(XmlSerializer xmlSerializer, OutputStream outputStream)
    {
        try {

            int validity = 7; // 7 days
            // The expiry is in seconds since the epoch, one week ahead: 7 * 24 * 3600 = 604800, so
            // a current time of 1000000 s gives expires 1604800. The int product stays well within
            // range.
            long expire = System.currentTimeMillis() / 1000 + validity * 24 * 3600;
            outputStream.write(("<xmchat from=\"" + escapeXml(from) + "\" to=\"" + escapeXml(to) + "\" expires=\"" + expire + "\">").getBytes("UTF-8"));
            outputStream.write("<xmchat-body>".getBytes("UTF-8"));
            // Order matters: the inner entity must write after the opening tags and before the
            // closing ones.
            entity.makeXML(xmlSerializer, outputStream);
            outputStream.write("</xmchat-body></xmchat>".getBytes("UTF-8"));

        } catch (IOException e) {
            logger.throwing(XMChatRequest.class.getName(), "makeXML", e);
        }
    }
}
