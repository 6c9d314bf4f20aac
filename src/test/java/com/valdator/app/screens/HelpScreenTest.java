/*
 * Exercises HelpScreen's title, buttons and update check under Robolectric. The buttons are judged
 * by the intents they start. The update check runs against the stub server, whose media service is
 * given a version code and a version name. A newer code must start UpgradeApp with both names and
 * store the UPGRADE action. An equal code must show a toast, start nothing, and leave no thread
 * with Util code on its stack.
 */
package com.valdator.app.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;

import com.valdator.R;
import com.valdator.Stubs;
import com.valdator.app.MChatApp;
import com.valdator.app.data.MChatStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.MediaService;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HelpScreenTest {

	@Before
	public void setUp() {
		// as Main does at the start
		MChatApp.getInstance().setContext(RuntimeEnvironment.getApplication());
	}

	/** The title carries the version name; FAQ, Twitter and Problems open their pages. */
	@Test
	public void titleAndButtons() {
		HelpScreen help = Robolectric.buildActivity(HelpScreen.class).setup().get();
		// Carries the same 2.0 that the update check later passes on as curVer.
		assertEquals("mChat 2.0 help", help.getTitle().toString());

		help.findViewById(R.id.LEGAL).performClick();
		Intent faq = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, faq.getAction());
		assertEquals("http://m.messenger-app.example/faq/en/1-4", faq.getDataString());

		help.findViewById(R.id.TWITTER).performClick();
		assertEquals("http://www.twitter.com/messenger_app", shadowOf(help).getNextStartedActivity().getDataString());

		help.findViewById(R.id.PROBLEMS).performClick();
		assertEquals(Problem.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
	}

	/** Check for update reads the update file; a newer version code opens UpgradeApp. */
	@Test
	public void checkForUpdateOpensUpgradeApp() throws Exception {
		StubServer server = Stubs.start("token-anna");
		try {
			// Version code 21 with name 2.1 is newer than the installed 2.0; the next test sets
			// code 20 with name 2.0 for the up-to-date case.
			MediaService.setUpdate(server, 21, "2.1");
			final HelpScreen help = Robolectric.buildActivity(HelpScreen.class).setup().get();
			help.findViewById(R.id.CHK_UPDATE).performClick();
			// The check finishes asynchronously, so the test polls until some activity start has
			// been recorded.
			Stubs.waitFor(() -> shadowOf(help).peekNextStartedActivity() != null);

			Intent upgrade = shadowOf(help).getNextStartedActivity();
			assertEquals(UpgradeApp.class.getName(), upgrade.getComponent().getClassName());
			assertEquals("2.0", upgrade.getStringExtra("curVer"));
			assertEquals("2.1", upgrade.getStringExtra("newVer"));
			// Besides the intent, the action is kept in MChatStore under execute.
			assertEquals("UPGRADE", MChatStore.getString(help, "execute"));
		} finally {
			Stubs.stop(server);
		}
	}

	/** Up to date: the check says so in a toast, and its thread ends. */
	@Test
	public void checkWhenUpToDateSaysSoAndEnds() throws Exception {
		StubServer server = Stubs.start("token-anna");
		try {
			MediaService.setUpdate(server, 20, "2.0");
			final HelpScreen help = Robolectric.buildActivity(HelpScreen.class).setup().get();
			help.findViewById(R.id.CHK_UPDATE).performClick();
			Stubs.waitFor(() -> "You have the latest version: 2.0".equals(ShadowToast.getTextOfLatestToast()));
			// Waits until no thread has a frame in a class whose name starts with
			// com.valdator.tools.Util, which also covers its nested classes. At that point the
			// check's worker has returned.
			Stubs.waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
					.anyMatch(f -> f.getClassName().startsWith("com.valdator.tools.Util"))));
			// Being up to date starts no activity at all.
			assertEquals(null, shadowOf(help).getNextStartedActivity());
		} finally {
			Stubs.stop(server);
		}
	}
}
