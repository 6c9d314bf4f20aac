/*
 * Shortens one URL by POSTing the JSON body {"longUrl": url} to the shortener service and
 * returning the "id" field of its JSON reply. Every failure ends in a logged null: a non-200
 * status, an I/O error, or a reply that is not JSON or lacks "id". The connection is disconnected
 * in the finally block on every path.
 */
package com.valdator.location;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the URL shortener: a POST of {"longUrl": url} answers {"id": short link, ...}.
 * Its short links look like http://goo.gl/&lt;key&gt; (Util.LOCATION_PATTERN).
 */
public class Google {
	private static Logger logger = Logger.getLogger("com.mChat");

	private static final String SHORTENER = "http://goo.gl/api/url";

	/**
	 * Shortens a URL.
	 *
	 * @param url the long URL
	 * @return the short link, or null if the shortener failed
	 */
	public static String shorten(String url) {
		HttpURLConnection connection = null;
		try {
			byte[] request = new JSONObject().put("longUrl", url).toString().getBytes("UTF-8");
			connection = (HttpURLConnection) new URL(SHORTENER).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			// Sends a Content-Length up front and streams the body without buffering it; the
			// length is the count of UTF-8 bytes, not of characters.
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();
			// Only 200 counts as success; any other code, including other 2xx codes, returns null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				logger.info("Shortener answered " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			// The whole body is collected in 1 KB chunks before it is decoded, so a multibyte
			// UTF-8 sequence split across two chunks still decodes correctly.
			while ((len = in.read(buffer)) != -1) {
				data.write(buffer, 0, len);
			}
			in.close();
			// getString throws JSONException when "id" is missing, which ends in null below.
			return new JSONObject(new String(data.toByteArray(), "UTF-8")).getString("id");
		} catch (IOException e) {
			logger.throwing(Google.class.getName(), "shorten", e);
		} catch (JSONException e) {
			logger.throwing(Google.class.getName(), "shorten", e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Reached only after one of the caught exceptions.
		return null;
	}
}
