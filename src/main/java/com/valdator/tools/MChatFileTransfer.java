/*
 * Moves media to and from the media server. uploadPicture compresses the bitmap in memory and
 * uploadAudio reads the whole file; both funnel into upload, which POSTs the bytes to the path
 * named by kind and returns the trimmed reply body as the id. deleteFile sends a DELETE to the
 * id's path. Failures are logged and reported as null for uploads or false for deletes, so no
 * method throws a checked exception.
 */
package com.valdator.tools;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Logger;

/**
 * Transfers files to and from the media server (http://media.example/): a POST of the file to
 * "photo" or "audio" answers the id the server stores it under; a DELETE of "&lt;id&gt;" removes it.
 */
public class MChatFileTransfer {
	private static Logger logger = Logger.getLogger("com.mChat");

	private static final String MEDIA_SERVER = "http://media.example/";

	/**
	 * Uploads a picture as JPEG.
	 *
	 * @param picture the picture
	 * @return the id the media server assigned, or null if the upload failed
	 */
	public static String uploadPicture(Bitmap picture) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// JPEG at quality 90 of 100; the whole compressed image is held in memory before it is
		// sent.
		picture.compress(CompressFormat.JPEG, 90, data);
		return upload("photo", "image/jpeg", data.toByteArray());
	}

	/**
	 * Uploads an audio file.
	 *
	 * @param path the file's path
	 * @return the id the media server assigned, or null if the upload failed
	 */
	public static String uploadAudio(String path) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				// The content type is always audio/amr, whatever the file holds. The inner finally
				// closes the file even when the upload fails, and a missing file raises an
				// IOException that ends in null.
				return upload("audio", "audio/amr", readAll(in));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			logger.throwing(MChatFileTransfer.class.getName(), "uploadAudio", e);
			return null;
		}
	}

	/**
	 * Asks the media server to delete what it stores under a hash.
	 *
	 * @param hash the id (link hash) of the file
	 * @return true if the server deleted it
	 */
	public static boolean deleteFile(String hash) {
		HttpURLConnection connection = null;
		try {
			// The hash is appended to the path as given, without URL encoding.
			connection = (HttpURLConnection) new URL(MEDIA_SERVER + hash).openConnection();
			connection.setRequestMethod("DELETE");
			// Only a 200 status counts as deleted; any other code returns false.
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			logger.throwing(MChatFileTransfer.class.getName(), "deleteFile", e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String upload(String kind, String contentType, byte[] data) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(MEDIA_SERVER + kind).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			// The Content-Length is taken from the array, so the whole body must be in memory
			// before the request starts.
			connection.setFixedLengthStreamingMode(data.length);
			OutputStream out = connection.getOutputStream();
			out.write(data);
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				logger.info("Upload of " + kind + " failed: " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			// Trimming drops surrounding whitespace, so a reply of "abc\n" gives the id "abc".
			String id = new String(readAll(in), "UTF-8").trim();
			in.close();
			logger.info("Uploaded " + kind + " as " + id);
			return id;
		} catch (IOException e) {
			logger.throwing(MChatFileTransfer.class.getName(), "upload", e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Reads to end of stream in 8 KB chunks; it leaves the stream open, and the caller closes it.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}
}
