/*
 * A plain stand-in of Facebook's sign-in SDK for this project (not the SDK itself): only the
 * members the app calls. Runs Facebook calls on a thread of their own.
 */
package com.valdator.facebook;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	/** Forgets the session's token, then reports "true" to the listener, on another thread. */
	public void logout(final Context context, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				// Only clears the token locally and reports a fixed "true"; the SDK's logout asks
				// Facebook's server and reports its reply.
				fb.setAccessToken(null);
				fb.setAccessExpires(0);
				listener.onComplete("true", null);
			}
		}.start();
	}
}
