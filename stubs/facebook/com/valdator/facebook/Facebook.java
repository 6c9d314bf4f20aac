/*
 * A plain stand-in of Facebook's sign-in SDK for this project (not the SDK itself): only the
 * members the app calls. Sign-in shows no dialog: it completes at once with the access token
 * the system property facebook.stub.token names (missing: the listener's onError). Requests
 * go over HTTP to the stub server (see Util.openUrl).
 */
package com.valdator.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";
	static final String GRAPH_BASE_URL = "https://graph.facebook.com/";

	private final String appId;
	private String accessToken = null;
	/** Milliseconds; 0 means the token does not expire. */
	private long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorize(activity, permissions, 0, listener);
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		// The permissions and activityCode are ignored here; the SDK passes the permissions to
		// Facebook's login and uses the code as the request code of the single sign-on activity.
		String token = System.getProperty("facebook.stub.token");
		if (token == null) {
			listener.onError(new DialogError("No access token for application " + appId));
			return;
		}
		setAccessToken(token);
		setAccessExpires(0);
		Bundle values = new Bundle();
		values.putString(TOKEN, token);
		values.putString(EXPIRES, "0");
		listener.onComplete(values);
	}

	/** Sign-in here opens no activity, so no result is waited for. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle params, String httpMethod)
			throws MalformedURLException, IOException {
		params.putString("format", "json");
		if (isSessionValid()) {
			params.putString(TOKEN, getAccessToken());
		}
		return Util.openUrl(GRAPH_BASE_URL + graphPath, httpMethod, params);
	}

	public boolean isSessionValid() {
		return getAccessToken() != null
				&& (getAccessExpires() == 0 || System.currentTimeMillis() < getAccessExpires());
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}
}
