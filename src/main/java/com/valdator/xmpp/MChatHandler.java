/*
 * Drives the chat protocol from the client's replies. Each Message arrives on the handler's Looper
 * tagged with an Actions value, and handleMessage both sends the next request through the client
 * and fans the reply out to every registered XmppListener. The order is Auth after connecting,
 * Bind after authentication, then Roster, VCard, Presence and the client's queued messages after
 * binding. It also owns a ping Timer, started from the authentication's timeout and stopped when
 * the state leaves CONNECTED/CONNECTING or a reconnect begins. A reconnect logs out, waits up to
 * five seconds for the old reading thread, then connects to the new host.
 */
package com.valdator.xmpp;

/*
 * Action (message.obj)      XmppListener call, with the Bundle keys (message.getData()) passed
 * ------------------------  -------------------------------------------------------------------
 * STATE_CHANGED             doStateChanged(state)  "state": a MChatXmppClient.ConnectionState;
 *                           RECONNECT when the server moves the client to another address.
 * HOST_CONNECTED            doConnect()  (Auth has been sent)
 * AUTH_RESPONSE success     doAuthSuccess(ip, session, timeout)  ip: the host the client is
 *                           connected to; session: "mchat-session"; timeout: the success
 *                           attribute "timeout", the ping interval in seconds (0 if none).
 *                           (Bind has been sent)
 * AUTH_RESPONSE failure     doAuthFail()
 * BIND_RESPONSE             doBind(jid)  "jid": the account's jid (-<uid>@chat.facebook.com);
 *                           (Roster, VCard and Presence are sent after the listeners)
 * ROSTER_RESPONSE           doRosterItem(name, jid, subscription)  "name", "jid",
 *                           "subscription"; the roster's end comes as one more call with all
 *                           three null. Items past the client's roster limit are not passed.
 * VCARD_RESPONSE            doVCard(contactJid, name, photo)  "id": the contact's jid, null for
 *                           the own vCard; "FN": full name; "BINVAL": Base64 photo or null.
 * PRESENCE_RESPONSE         doPresence(jid, resource, type, show, photo)  jid: "from" without
 *                           its resource; resource: what follows '/' in "from" (the device
 *                           code: android, iphone, bb), null if none; type: "type" (null when
 *                           available, "unavailable"); show: "show" (away, xa, dnd, chat or
 *                           null); photo: "photo", the avatar's hash.
 * PRESENCE_END              doPresenceEnd()
 * MESSAGE_RESPONSE          doMessage(state, from, body, msgDelivery, type, name)  "state": chat
 *                           state (active, inactive, gone, composing, paused) or null; "from":
 *                           the sender's jid; "body": text or null (a bare chat state);
 *                           "msg_delivery": the message's hash (null with a bare chat state);
 *                           "type": chat; "name": the sender's name (with a body).
 * MESSAGE_DELIVERY          doMessageDelivered(hash)  "msg_delivery": hash of an own message
 *                           the server took (removed from the client's queue first).
 * DELIVERY_REPORT_RESPONSE  doDeliveryReport(from, hash)  "from": the contact who got it;
 *                           "hash": the message's hash.
 * READ_REPORT_RESPONSE      doReadReport(from, hash)  "from": the contact who read it; "hash":
 *                           the hashes read, separated by spaces.
 * BROADCAST                 doBrd(message, execute, version)  "message": the text; "execute":
 *                           UPGRADE, FORCEUPGRADE or null; version: "upgVersion upgVersionName"
 *                           (as in the update file, e.g. "17 1.7"), null without "upgVersion".
 * RECONNECT_RESPONSE        doStateChanged(RECONNECT), then the client connects to "ip".
 * LOGOUT_RESPONSE           doLogout()
 * PONG, MCHAT_RESPONSE      no call.
 */

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valdator.Constants;
import com.valdator.tools.Util;
import com.valdator.xmpp.MChatXmppClient.ConnectionState;
import com.valdator.xmpp.request.Auth;
import com.valdator.xmpp.request.Bind;
import com.valdator.xmpp.request.Ping;
import com.valdator.xmpp.request.Presence;
import com.valdator.xmpp.request.Roster;
import com.valdator.xmpp.request.VCard;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Runs on the client's handler thread: passes each reply to the listeners and takes the
 * protocol's next step through the client.
 */
public class MChatHandler extends Handler {

	protected static Logger logger = Logger.getLogger("com.mChat");

	/**
	 * Copy-on-write, so a listener can be added or removed, even from inside a callback, while a
	 * loop below iterates over its own snapshot.
	 */
	private final List<XmppListener> listeners = new CopyOnWriteArrayList<XmppListener>();
	private final MChatXmppClient client;
	/**
	 * Touched only inside the synchronized startPing and stopPing.
	 */
	private Timer pingTimer;

	public MChatHandler(Looper looper, MChatXmppClient client) {
		super(looper);
		this.client = client;
	}

	public void addListener(XmppListener listener) {
		// contains() uses equals, so a listener added twice is still notified once per event.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(XmppListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void handleMessage(Message msg) {
		// obj must be an Actions value: any other object throws ClassCastException, and null fails
		// in the switch.
		Actions action = (Actions) msg.obj;
		Bundle data = msg.getData();
		logger.info("MChatHandler: " + action);

		switch (action) {
		case STATE_CHANGED:
			ConnectionState state = (ConnectionState) data.getSerializable("state");
			// A null state matches neither constant, so it also stops the ping.
			if (!ConnectionState.CONNECTED.equals(state) && !ConnectionState.CONNECTING.equals(state)) {
				stopPing();
			}
			for (XmppListener l : listeners) {
				l.doStateChanged(state);
			}
			break;

		case HOST_CONNECTED:
			// Auth goes out before the listeners hear doConnect, so it does not wait on them; it
			// carries the session stored by an earlier successful authentication.
			client.sendPacket(new Auth(Constants.MCHAT_SECRET, client.getToken(), client.getDevice(), client.getSession()));
			for (XmppListener l : listeners) {
				l.doConnect();
			}
			break;

		case AUTH_RESPONSE:
			if ("success".equals(data.getString("type"))) {
				String session = data.getString("mchat-session");
				int timeout = 0;
				try {
					// A missing or non-numeric timeout (parseInt(null) also throws) leaves 0, and
					// no ping timer is started.
					timeout = Integer.parseInt(data.getString("timeout"));
				} catch (NumberFormatException e) {
					logger.throwing(MChatHandler.class.getName(), "handleMessage", e);
				}
				// The session is stored so that the next HOST_CONNECTED sends it in Auth.
				client.setSession(session);
				startPing(timeout);
				client.sendPacket(new Bind());
				for (XmppListener l : listeners) {
					// Passes client.host, the address this connection was opened to.
					l.doAuthSuccess(client.host, session, timeout);
				}
			} else {
				for (XmppListener l : listeners) {
					l.doAuthFail();
				}
			}
			break;

		case BIND_RESPONSE:
			// The roster counter restarts at zero for each binding, before Roster is requested.
			client.setContactsCount(0);
			// The state is CONNECTED before any listener sees doBind.
			client.setState(ConnectionState.CONNECTED);
			for (XmppListener l : listeners) {
				l.doBind(data.getString("jid"));
			}
			client.sendPacket(new Roster());
			client.sendPacket(new VCard());
			client.sendPacket(new Presence("1"));
			// Each message the client held is sent after Presence, in the order clearMessageQueue
			// returns them.
			for (com.valdator.xmpp.request.Message m : client.clearMessageQueue()) {
				client.sendPacket(m);
			}
			break;

		case ROSTER_RESPONSE:
			// A null jid marks the roster's end and skips the limit check, so listeners always get
			// the end call. With a limit of 2 and items a, b, c, only a and b pass, then the end
			// passes.
			if (data.getString("jid") != null) {
				if (client.getContactsCount() >= client.getRosterLimit()) {
					break;
				}
				client.setContactsCount(client.getContactsCount() + 1);
			}
			for (XmppListener l : listeners) {
				l.doRosterItem(data.getString("name"), data.getString("jid"), data.getString("subscription"));
			}
			break;

		case VCARD_RESPONSE:
			for (XmppListener l : listeners) {
				l.doVCard(data.getString("id"), data.getString("FN"), data.getString("BINVAL"));
			}
			break;

		case PRESENCE_RESPONSE:
			String from = data.getString("from");
			String resource = null;
			// Splits at the first '/': "u@h/android" gives "u@h" and "android", and "u@h/" gives
			// an empty resource.
			if (from != null && from.indexOf('/') >= 0) {
				resource = from.substring(from.indexOf('/') + 1);
				from = from.substring(0, from.indexOf('/'));
			}
			for (XmppListener l : listeners) {
				l.doPresence(from, resource, data.getString("type"), data.getString("show"), data.getString("photo"));
			}
			break;

		case PRESENCE_END:
			for (XmppListener l : listeners) {
				l.doPresenceEnd();
			}
			break;

		case MESSAGE_RESPONSE:
			for (XmppListener l : listeners) {
				l.doMessage(data.getString("state"), data.getString("from"), data.getString("body"),
						data.getString("msg_delivery"), data.getString("type"), data.getString("name"));
			}
			break;

		case MESSAGE_DELIVERY:
			String hash = data.getString("msg_delivery");
			client.removeMessage(hash);
			for (XmppListener l : listeners) {
				l.doMessageDelivered(hash);
			}
			break;

		case DELIVERY_REPORT_RESPONSE:
			for (XmppListener l : listeners) {
				l.doDeliveryReport(data.getString("from"), data.getString("hash"));
			}
			break;

		case READ_REPORT_RESPONSE:
			for (XmppListener l : listeners) {
				l.doReadReport(data.getString("from"), data.getString("hash"));
			}
			break;

		case BROADCAST:
			// A missing upgVersionName still gives a version, such as "17 null"; an empty or
			// missing upgVersion gives null.
			String version = Util.isEmpty(data.getString("upgVersion")) ? null
					: data.getString("upgVersion") + " " + data.getString("upgVersionName");
			for (XmppListener l : listeners) {
				l.doBrd(data.getString("message"), data.getString("execute"), version);
			}
			break;

		case RECONNECT_RESPONSE:
			client.setState(ConnectionState.RECONNECT);
			// no ping may go out on the old socket once the new one is CONNECTING: it would fail it
			stopPing();
			// logout() ends the reading thread quietly; the new connection starts after it.
			client.logout();
			// The join runs on this handler's thread and blocks it for up to five seconds, so
			// other replies wait. An interrupt is only logged, and the reconnect continues.
			try {
				if (client.mchatThread != null) {
					client.mchatThread.join(5000);
				}
			} catch (InterruptedException e) {
				logger.throwing(MChatHandler.class.getName(), "handleMessage", e);
			}
			// The host is replaced before connect(), so the new connection uses the address from
			// the reply.
			client.setHost(data.getString("ip"));
			client.connect();
			break;

		case LOGOUT_RESPONSE:
			for (XmppListener l : listeners) {
				l.doLogout();
			}
			break;

		default:
			break;
		}
	}

	/** Pings every timeout seconds, so the socket's 60-second read timeout never runs out. */
	private synchronized void startPing(int timeout) {
		// Any earlier timer is cancelled first, so a second authentication never leaves two timers
		// running. With timeout 30, the first ping goes out after 30000 ms and then every 30000
		// ms; zero or a negative value starts nothing.
		stopPing();
		if (timeout > 0) {
			pingTimer = new Timer("MChat-PING");
			pingTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer's own thread, not on the handler's.
					client.sendPacket(new Ping());
				}
			}, timeout * 1000L, timeout * 1000L);
		}
	}

	/**
	 * cancel() stops future runs, but a ping already running finishes. The field is nulled so that
	 * repeated calls do nothing.
	 */
	private synchronized void stopPing() {
		if (pingTimer != null) {
			pingTimer.cancel();
			pingTimer = null;
		}
	}
}
