/*
 * Fills a contact's message list from the Facebook message history. Before each request it loads
 * the stored access token and expiry into the app's shared Facebook client. It then runs an FQL
 * GET and turns each returned row into a temporary Message. Direction depends on whether the
 * contact wrote the row, the time is converted from seconds to milliseconds, and the type comes
 * from Util.checkType. Request and parsing errors propagate to the caller.
 */
package com.valdator.tools;

import android.content.Context;
import android.os.Bundle;

import com.valdator.app.MChatApp;
import com.valdator.app.data.MChatStore;
import com.valdator.entitys.Account;
import com.valdator.entitys.Contact;
import com.valdator.entitys.Direction;
import com.valdator.entitys.Message;
import com.valdator.facebook.Facebook;
import com.valdator.facebook.FacebookError;

import java.io.IOException;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers that read the user's data through Facebook's graph.
 */
public class MChatGraphUtils {
	private static Logger logger = Logger.getLogger("com.mChat");

	/**
	 * Loads the last five messages between the user and a contact from the Facebook history and
	 * stores them as temporary messages of that contact (a received message with the same body and
	 * hash later takes their place).
	 * <p>
	 * It asks GET "fql" with the parameter q =
	 * "SELECT author_id, body, created_time FROM message WHERE thread_id IN (SELECT thread_id FROM
	 * thread WHERE folder_id = 0 AND &lt;contact uid&gt; IN recipients) ORDER BY created_time DESC
	 * LIMIT 5" (on one line, single spaces), and reads
	 * {"data": [{"author_id": uid, "body": text, "created_time": seconds}, ...]}.
	 *
	 * @param context Context object
	 * @param contact the contact
	 * @throws IOException Can't establish connection with facebook servers
	 * @throws FacebookError Facebook answered an error
	 * @throws JSONException Bad server response
	 */
	public static void downloadLastFiveMessages(Context context, Contact contact) throws IOException, FacebookError, JSONException {
		logger.entering(MChatGraphUtils.class.getName(), "downloadLastFiveMessages");
		Facebook facebook = MChatApp.getInstance().getFacebook();
		// Credentials are re-read from MChatStore on every call, so the request uses whatever
		// token was stored last.
		facebook.setAccessToken(MChatStore.getString("fb-token"));
		facebook.setAccessExpires(MChatStore.getLong("fb-expires"));
		// The uid is placed into the query text unquoted.
		String uid = Util.getUID(contact.getJid());
		Bundle params = new Bundle();
		params.putString("q", "SELECT author_id, body, created_time FROM message WHERE thread_id IN " +
				"(SELECT thread_id FROM thread WHERE folder_id = 0 AND " + uid + " IN recipients) " +
				"ORDER BY created_time DESC LIMIT 5");
		JSONObject response = com.valdator.facebook.Util.parseJson(facebook.request("fql", params, "GET"));
		JSONArray data = response.getJSONArray("data");
		Account account = MChatApp.getInstance().getAccount();
		// Rows arrive newest first and are appended in that order to the end of the contact's
		// list; nothing here sorts them or checks for existing rows, so a second call appends the
		// same rows again.
		for (int i = 0; i < data.length(); i++) {
			JSONObject o = data.getJSONObject(i);
			String body = o.getString("body");
			// The message counts as incoming when the contact wrote it; author_id is compared as a
			// string.
			boolean in = uid.equals(o.getString("author_id"));
			// The hash is made with the recipient's jid, as the sender made it.
			Message message = new Message(contact, body, Util.getMessageHash(in ? account.getJid() : contact.getJid(), body), true);
			message.setDirection(in ? Direction.IN : Direction.OUT);
			// created_time is in seconds and the message expects milliseconds, so a value of 5
			// becomes 5000.
			message.setDatetime(o.getLong("created_time") * 1000L);
			message.setMessageType(Util.checkType(body));
			contact.getMessages().add(message);
		}
		logger.exiting(MChatGraphUtils.class.getName(), "downloadLastFiveMessages");
	}
}
