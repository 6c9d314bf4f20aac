/*
 * Builds the SASL auth element for the X-MCHAT mechanism. The constructors store the credentials.
 * makeXML joins token, device, session id and a digest into a query-style string, Base64-encodes
 * it and writes it as the text of an auth tag through the supplied XmlSerializer. The outputStream
 * argument is not used, so the output goes wherever the serializer was set up to write.
 */
package com.valdator.xmpp.request;

import android.util.Base64;
import com.valdator.tools.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public final class Auth implements Entity {

    private String secretKey;
    private String token;
    private String device;
    private String sessionId;


    /**
     * Delegates with an empty session id, which makeXML turns into id=0 whenever Util.isEmpty
     * counts it as empty.
     */
    public Auth(String secretKey, String token, String device ) {

        this(secretKey, token, device, "");

    }

    public Auth(String secretKey, String token, String device, String sessionId)
    {
        this.secretKey = secretKey;
        this.token = token;
        this.device = device;
        this.sessionId = sessionId;
    }

    @Override
    public OutputStream getStream() {
        return new ByteArrayOutputStream();
    }

    @Override
    public void makeXML(XmlSerializer xmlSerializer, OutputStream outputStream) {

        try {

            // The same entityId feeds both the id part and the digest, so the two always agree,
            // including the "0" fallback.
            String entityId = Util.isEmpty(sessionId) ? "0" : String.valueOf(sessionId);

            final StringBuilder credentials = new StringBuilder();

            // Example: token "t", device "d" and no session give
            // token=t&device=d&id=0&digest=Util.md5("td0" + secretKey). String.valueOf and string
            // concatenation write a null token or device as "null".
            credentials.append("token=").append(String.valueOf(token)).append('&')
                    .append("device=").append(String.valueOf(device)).append('&')
                    .append("id=").append(entityId).append('&')
                    .append("digest=").append(Util.md5(token + device + entityId + secretKey));

            logger.info("auth device=" + device + ", id=" + entityId);

            xmlSerializer.startTag("", "auth")
                    .attribute(null, "xmlns", "urn:ietf:params:xml:ns:xmpp-sasl")
                    .attribute(null, "mechanism", "X-MCHAT");

            // 2 = no line wrapping
            xmlSerializer.text(Base64.encodeToString(credentials.toString().getBytes(), Base64.NO_WRAP));

            xmlSerializer.endTag("", "auth");
        } catch (IOException e) {
            // IO failures are logged and swallowed, so callers see no exception and the auth tag
            // may be only partly written.
            logger.throwing(Auth.class.getName(), "makeXML", e);
        }
    }

    @Override
    public String toString() {
        return "Auth{" +
                "token='" + token + '\'' +
                ", device='" + device + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", secretKey='" + secretKey + '\'' +
                '}';
    }
}
