/*
 * Setup shared by the tests that talk to the stub server. start ends any earlier client before it
 * installs a new static chat client bound to the server's chat port. waitFor polls a condition and
 * pumps the main looper between polls. stop tears down in a fixed order: the client first, then
 * the UI work it left, then the server.
 */
package com.valdator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valdator.app.MChatApp;
import com.valdator.xmpp.MChatXmppClient;

import java.io.File;
import java.util.concurrent.Callable;

import stub.StubServer;

/** Test helper: runs the stub server and points the app at it, as the start does. */
public final class Stubs {

	private Stubs() {
	}

	/**
	 * Starts the stub server from stubs/users.properties, points http:// at its HTTP side, the
	 * Facebook stand-in at it (signing in as the user with the given token) and the app's chat
	 * client at its chat side.
	 */
	public static StubServer start(String facebookToken) throws Exception {
		// The old client is ended first, so its listeners cannot reach the screens of the test
		// that is starting.
		close(MChatApp.getClient());
		StubServer server = new StubServer(new File("stubs/users.properties")).start();
		server.useAsHttpProxy();
		// System properties pass the server's HTTP base and the sign-in token to the code that
		// reads these two keys.
		System.setProperty("facebook.stub.url", server.httpBase());
		System.setProperty("facebook.stub.token", facebookToken);
		MChatApp.setClient(new MChatXmppClient("127.0.0.1", server.chatPort()));
		return server;
	}

	/**
	 * Ends an earlier test's client: its listeners (screens of that test, which reach the app
	 * through statics) hear nothing more, and its socket closes.
	 */
	public static void close(MChatXmppClient client) throws InterruptedException {
		if (client != null) {
			// Quitting the client's handler looper and joining its thread for up to 5000 ms means
			// no callback is still running when logout closes the socket. After the timeout,
			// logout proceeds anyway.
			client.getHandler().getLooper().quit();
			client.getHandler().getLooper().getThread().join(5000);
			client.logout();
		}
	}

	/**
	 * Ends the test's app client, runs what its listeners left for the UI while this test's app is
	 * still the app, then stops the server.
	 */
	public static void stop(StubServer server) throws InterruptedException {
		close(MChatApp.getClient());
		// Runs what the closed client posted to the main looper before the server goes away.
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
	}

	/** Runs the main looper and waits up to thirty seconds for the condition. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is checked after the condition, so a condition that is true on the last
		// poll still passes. Each round sleeps 50 ms.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws an AssertionError, which is what ends the loop.
				fail("condition not met in time");
			}
			Thread.sleep(50);
		}
	}
}
