/*
 * Writes a bare ping element as UTF-8 bytes straight to the given stream and flushes it. It keeps
 * no state and ignores the serializer, so every call produces identical bytes.
 */
package com.valdator.xmpp.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public class Ping implements Entity {

    @Override
    public void makeXML(XmlSerializer xmlSerializer, OutputStream outputStream) {
        try {
            StringBuilder string = new StringBuilder()
                    .append("<").append("ping")
                    .append("/>");

            // Flushing sends the small keep-alive payload at once instead of leaving it buffered.
            outputStream.write(string.toString().getBytes("UTF-8"));
            outputStream.flush();
        } catch (IOException e) {
            logger.throwing(Ping.class.getName(), "makeXML", e);
        }
    }


    @Override
    public OutputStream getStream() {
        return new ByteArrayOutputStream();
    }
}
