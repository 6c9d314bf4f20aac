/*
 * Drives the app through its first run in Robolectric tests. signIn starts the stub server,
 * connects one client per other user, and builds Main from the launcher intent. It then walks the
 * Tos and Welcome screens, handing each started activity's result back to Main, and answers the
 * C2DM registration. start then waits until the account, roster, own vCard and presences have
 * settled. The static server, others and main carry over between calls, so stop must end what the
 * last signIn started, and record attaches a proxy listener that logs every callback a client's
 * handler makes.
 */
package com.valdator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.valdator.app.MChatApp;
import com.valdator.app.screens.Main;
import com.valdator.app.screens.Tos;
import com.valdator.app.screens.Welcome;
import com.valdator.entitys.Status;
import com.valdator.xmpp.MChatXmppClient;

import com.valdator.xmpp.XmppListener;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stub.StubServer;

/**
 * Test helper: the app's first run as the user and the device go through it, from the launcher
 * intent to a connected contact list, against the stub server.
 */
public final class AppFlow {
	/** The stub server the last start() or signIn() runs; tests stop it. */
	public static StubServer server;
	/** Chat clients of other stub users, by token, signed in before the app. */
	public static final Map<String, MChatXmppClient> others = new HashMap<String, MChatXmppClient>();
	/**
	 * Set by signIn and returned by start.
	 */
	private static Main main;

	private AppFlow() {
	}

	/** The intent the launcher starts the app with. */
	public static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), Main.class.getName());
	}

	/**
	 * Starts the stub server, signs the users of the other tokens in with their own clients (so
	 * they are online), then runs the app's first run as the user of the token and waits until
	 * the account is bound, its roster and own vCard are in, the presence has ended and the other
	 * users (those among the contacts) show online.
	 */
	public static Main start(String token, String... onlineTokens) throws Exception {
		signIn(token, onlineTokens);
		// The expected contact count comes from the server's data for this user.
		final int friends = server.users.byToken(token).friends.size();
		// Four conditions: the account is online, it has one contact per friend, online processing
		// has finished, and a non-empty name shows the own vCard arrived.
		Stubs.waitFor(() -> MChatApp.getInstance().getAccount().getStatus() == Status.ONLINE
				&& MChatApp.getInstance().getContactsByJid().size() == friends
				&& !MChatApp.getInstance().isOnlineProcessing()
				&& MChatApp.getInstance().getAccount().getName().length() > 0);
		for (String other : onlineTokens) {
			final String jid = server.users.byToken(other).jid();
			// A user who is not among the contacts passes at once; otherwise the wait lasts until
			// that contact is no longer OFFLINE.
			Stubs.waitFor(() -> !MChatApp.getInstance().getContactsByJid().containsKey(jid)
					|| MChatApp.getInstance().getContactsByJid().get(jid).getStatus() != Status.OFFLINE);
		}
		return main;
	}

	/**
	 * As start(), up to the connection: launches Main, accepts the terms, connects through the
	 * Facebook stand-in and answers C2DM's registration; returns without waiting.
	 */
	public static Main signIn(String token, String... onlineTokens) throws Exception {
		// Robolectric keeps statics between tests: the database helper of the last test would reach
		// into this one (Stubs.start ends the last test's client, and the screens listening to it).
		OpenHelperManager.setHelper(null);
		server = Stubs.start(token);
		MChatApp.setApplicationState(MChatApp.AppState.DEFAULT);
		// Clients from the previous test are closed after the new server has started.
		for (MChatXmppClient other : others.values()) {
			Stubs.close(other);
		}
		others.clear();
		for (String other : onlineTokens) {
			// Each other user connects on loopback to the stub's chat port and must reach
			// CONNECTED before the next one starts, so all are online before the app signs in.
			final MChatXmppClient client = new MChatXmppClient("127.0.0.1", server.chatPort());
			client.setToken(other);
			client.setDevice("test-device");
			client.connect();
			Stubs.waitFor(() -> client.getState() == MChatXmppClient.ConnectionState.CONNECTED);
			others.put(other, client);
		}
		// setup() takes the activity through create, start and resume, so Main starts its first
		// screen for a result.
		main = Robolectric.buildActivity(Main.class, launcherIntent()).setup().get();

		Tos tos = open(main, Tos.class);
		WebView page = (WebView) tos.findViewById(R.id.tos_content);
		// Calls the WebViewClient's onPageFinished directly to play the terms page finishing its
		// load, because Robolectric's WebView loads nothing.
		shadowOf(page).getWebViewClient().onPageFinished(page, null);
		tos.accept.performClick();
		// open() only peeked at the start; result() takes it off Main's queue, so the next open()
		// sees the following screen.
		result(main, tos);

		Welcome welcome = open(main, Welcome.class);
		welcome.findViewById(R.id.connect_button).performClick();
		result(main, welcome);

		registerC2dm("c2dm-registration");
		return main;
	}

	/** Plays the C2DM service: answers the REGISTER start with a registration broadcast. */
	public static void registerC2dm(String registrationId) throws Exception {
		Stubs.waitFor(() -> {
			Intent service;
			// Drains the started services until REGISTER appears; others are consumed and dropped.
			// An empty queue returns false so the wait tries again.
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if ("com.google.android.c2dm.intent.REGISTER".equals(service.getAction())) {
					return true;
				}
			}
			return false;
		});
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		registration.putExtra("registration_id", registrationId);
		RuntimeEnvironment.getApplication().sendBroadcast(registration);
	}

	/** Creates the activity the parent started first for a result, which must be of this class. */
	public static <T extends Activity> T open(Activity parent, Class<T> type) {
		// Peeks without removing, leaving the start for result() to take.
		ShadowActivity.IntentForResult started = shadowOf(parent).peekNextStartedActivityForResult();
		assertNotNull("nothing started", started);
		// Fails unless the next start-for-result targets the given class.
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	/** Hands a finished child's result back to the parent that started it. */
	public static void result(Activity parent, Activity child) {
		ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		// Delivers the child's result code and intent to the parent's onActivityResult.
		shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Ends the other users' clients and the app's, then stops the server (see Stubs.stop). */
	public static void stop() throws InterruptedException {
		for (MChatXmppClient other : others.values()) {
			Stubs.close(other);
		}
		// The other users' clients end before the server stops.
		Stubs.stop(server);
	}

	/** Records the listener calls a client's handler makes, each as "doName arg|arg|...". */
	public static List<String> record(MChatXmppClient client) {
		final List<String> calls = new CopyOnWriteArrayList<String>();
		// One proxy answers every XmppListener method.
		client.getHandler().addListener((XmppListener) Proxy.newProxyInstance(XmppListener.class.getClassLoader(),
				new Class<?>[] { XmppListener.class }, (proxy, method, args) -> {
					// Identity equals and hashCode let addListener's contains check and
					// removeListener work on the proxy.
					if (method.getName().equals("equals")) {
						return proxy == args[0];
					} else if (method.getName().equals("hashCode")) {
						return System.identityHashCode(proxy);
					} else if (method.getName().equals("getContext")) {
						return RuntimeEnvironment.getApplication();
					}
					StringBuilder call = new StringBuilder(method.getName());
					for (int i = 0; args != null && i < args.length; i++) {
						// doRosterItem("n", "a@h", "both") is recorded as "doRosterItem
						// n|a@h|both". Null arguments print as "null", so the roster's end reads
						// "doRosterItem null|null|null".
						call.append(i == 0 ? " " : "|").append(args[i]);
					}
					calls.add(call.toString());
					// toString calls are recorded too, and return their own record.
					return method.getName().equals("toString") ? call.toString() : null;
				}));
		return calls;
	}
}
