/*
 * A plain stand-in of Facebook's sign-in SDK for this project (not the SDK itself): only the
 * members the app calls. HTTP and JSON helpers. Facebook's addresses are mapped to the stub
 * server the system property facebook.stub.url names (its base address, such as
 * http://127.0.0.1:PORT/): https://graph.facebook.com/ to <base>graph/ and
 * https://api.facebook.com/ to <base>api/.
 */
package com.valdator.facebook;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	/**
	 * Makes an HTTP request and returns the response body; GET sends the parameters in the
	 * query string, POST as a form. An error status's body (Facebook's JSON error) is returned
	 * as well, for parseJson to turn into a FacebookError.
	 */
	public static String openUrl(String url, String method, Bundle params)
			throws MalformedURLException, IOException {
		String query = encodeUrl(params);
		if ("GET".equals(method) && query.length() > 0) {
			url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(stubUrl(url)).openConnection();
		conn.setRequestMethod(method);
		if (!"GET".equals(method)) {
			byte[] body = query.getBytes("UTF-8");
			conn.setDoOutput(true);
			// Posts a URL-encoded form, whereas the SDK posts multipart/form-data, which can also
			// carry byte[] parameters such as photos.
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (in == null) {
			in = conn.getInputStream();
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Parses a JSON object; an error object Facebook answered with (graph: "error", REST:
	 * "error_code"/"error_msg") becomes a FacebookError.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		// A bare "true" or "false" reply is not handled as the SDK handles it: the SDK turns
		// "true" into {"value": true} and "false" into a FacebookError, but here the JSONObject
		// constructor throws JSONException for both.
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.optString("message"));
		}
		if (json.has("error_code") || json.has("error_msg")) {
			throw new FacebookError(json.optString("error_msg"));
		}
		return json;
	}

	private static String stubUrl(String url) {
		String base = System.getProperty("facebook.stub.url");
		if (base == null) {
			return url;
		}
		if (url.startsWith("https://graph.facebook.com/")) {
			return base + "graph/" + url.substring("https://graph.facebook.com/".length());
		}
		if (url.startsWith("https://api.facebook.com/")) {
			return base + "api/" + url.substring("https://api.facebook.com/".length());
		}
		return url;
	}

	private static String encodeUrl(Bundle params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (String key : params.keySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(params.getString(key), "UTF-8"));
		}
		return sb.toString();
	}
}
