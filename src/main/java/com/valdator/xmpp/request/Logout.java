/*
 * Writes a bare offline element as UTF-8 bytes straight to the given OutputStream and flushes it.
 * No XmlSerializer is used and no state is held, so one instance can be reused for every logout.
 */
package com.valdator.xmpp.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public final class Logout implements Entity {


    @Override
    public OutputStream getStream() {
        return new ByteArrayOutputStream();
    }

    @Override
    public void makeXML(XmlSerializer xmlSerializer, OutputStream outputStream) {
        try {
            StringBuilder string = new StringBuilder()
                    .append("<").append("offline")
                    .append("/>");

            // The flush makes sure the bytes leave the stream's buffer before the method returns.
            outputStream.write(string.toString().getBytes("UTF-8"));
            outputStream.flush();
        } catch (IOException e) {
            logger.throwing(Logout.class.getName(), "makeXML", e);
        }
    }
}
