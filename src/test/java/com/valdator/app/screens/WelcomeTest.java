/*
 * Walks Main's first run up to the Welcome sign-in screen and checks what each sign-in outcome
 * does. openWelcome launches Main, accepts the terms on the Tos screen it opens, feeds that result
 * back with AppFlow.result, and takes the Welcome screen Main then starts. Main is kept in a field
 * because Welcome's result must also be fed back to it. A StubServer is started with a token
 * before each test and stopped after it.
 */
package com.valdator.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valdator.AppFlow;
import com.valdator.R;
import com.valdator.Stubs;
import com.valdator.app.MChatApp;
import com.valdator.app.data.MChatStore;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
	private StubServer server;
	private Main main;

	@Before
	public void setUp() throws Exception {
		server = Stubs.start("token-anna");
	}

	@After
	public void tearDown() throws Exception {
		Stubs.stop(server);
	}

	/** Main's first run: terms accepted, then the sign-in screen Main starts. */
	private Welcome openWelcome() {
		main = Robolectric.buildActivity(Main.class, AppFlow.launcherIntent()).setup().get();
		Tos tos = AppFlow.open(main, Tos.class);
		WebView page = (WebView) tos.findViewById(R.id.tos_content);
		// Fires the page-finished callback so Tos enables its buttons; the accept click would do
		// nothing before that.
		shadowOf(page).getWebViewClient().onPageFinished(page, null);
		tos.accept.performClick();
		// Robolectric does not deliver activity results by itself, so AppFlow.result hands the Tos
		// result to Main, which then starts Welcome.
		AppFlow.result(main, tos);
		return AppFlow.open(main, Welcome.class);
	}

	/** Connect signs in: RESULT_OK, and Main stores the token and its expiry. */
	@Test
	public void connectSignsInAndStoresToken() {
		Welcome welcome = openWelcome();
		welcome.findViewById(R.id.connect_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
		// Main stores the token only once it receives Welcome's result.
		AppFlow.result(main, welcome);
		assertEquals("token-anna", MChatStore.getString("fb-token"));
		assertEquals(Long.valueOf(0), MChatStore.getLong("fb-expires"));
	}

	/** A failed sign-in returns code 2 with the message, which Main shows in its dialog. */
	@Test
	public void failedSignInShowsError() {
		// Clearing this system property makes sign-in fail here, so Welcome answers with result
		// code 2.
		System.clearProperty("facebook.stub.token");
		Welcome welcome = openWelcome();
		welcome.findViewById(R.id.connect_button).performClick();
		assertEquals(2, shadowOf(welcome).getResultCode());
		AppFlow.result(main, welcome);
		Intent dialog = shadowOf(main).getNextStartedActivity();
		assertEquals(MChatDialogScreen.class.getName(), dialog.getComponent().getClassName());
		// The dialog's TEXT extra must equal the errorMessage extra of Welcome's result, and must
		// not be empty.
		assertEquals(shadowOf(welcome).getResultIntent().getStringExtra("errorMessage"), dialog.getStringExtra("TEXT"));
		assertTrue(dialog.getStringExtra("TEXT").length() > 0);
		// A failed sign-in leaves no token stored.
		assertEquals(null, MChatStore.getString("fb-token"));
	}

	/**
	 * With the Facebook app installed the user is signed in at once and named; "not you" signs
	 * out, and connect then signs in again.
	 */
	@Test
	public void facebookAppShowsNameAndNotYouLogsOut() throws Exception {
		// Installing a package under the Facebook app's name makes Welcome take its
		// signed-in-at-once path.
		PackageInfo katana = new PackageInfo();
		katana.packageName = "com.facebook.katana";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(katana);
		CountDownLatch answer = new CountDownLatch(1);
		// The graph handler blocks on the latch for up to 10 seconds before replying with an id
		// and name. This lets the test see the screen before the name arrives.
		server.handlePath("/graph/", exchange -> {
			try {
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			StubServer.send(exchange, 200, "application/json", "{\"id\":\"1001\",\"name\":\"Anna Petrova\"}".getBytes("UTF-8"));
		});
		Welcome welcome = openWelcome();
		final TextView name = (TextView) welcome.findViewById(R.id.connect_as_name);
		// the name is asked for off the UI thread: the screen is up before the answer
		assertFalse(name.getVisibility() == View.VISIBLE);
		// Releases the handler so the name request can finish.
		answer.countDown();
		Stubs.waitFor(() -> name.getVisibility() == View.VISIBLE);
		// Only the ending is checked: the name comes after other text and is followed by a period
		// and a space.
		assertTrue(name.getText().toString().endsWith(" Anna Petrova. "));
		assertEquals(View.VISIBLE, name.getVisibility());
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.not_you).getVisibility());

		// Signing out happens off the UI thread, so the test waits for the name to be hidden.
		welcome.findViewById(R.id.not_you).performClick();
		Stubs.waitFor(() -> name.getVisibility() == View.GONE);
		assertEquals(View.GONE, welcome.findViewById(R.id.not_you).getVisibility());
		assertFalse(MChatApp.getInstance().getFacebook().isSessionValid());

		// With the session gone, connect signs in again and the session is valid once more.
		welcome.findViewById(R.id.connect_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
		assertTrue(MChatApp.getInstance().getFacebook().isSessionValid());
	}
}
