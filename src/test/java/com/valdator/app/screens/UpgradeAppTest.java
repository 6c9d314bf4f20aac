/*
 * Checks UpgradeApp's three modes, chosen by the "execute" value stored in MChatStore before the
 * activity starts. With no command the stored broadcast text shows, UPGRADE offers upgrade and
 * later, and FORCEUPGRADE ends the process on Back. The open helper stores the command and passes
 * the current and new versions as extras, which the UPGRADE text is expected to contain.
 */
package com.valdator.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.valdator.R;
import com.valdator.app.MChatApp;
import com.valdator.app.data.MChatStore;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeAppTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		MChatApp.getInstance().setContext(app);
	}

	/** Without a command the stored broadcast text shows and the buttons stay hidden. */
	@Test
	public void showsStoredMessage() {
		MChatStore.putString(app, "brdMsg", "Server news");
		// open(null) stores null as the command, so the screen shows the text saved under brdMsg.
		UpgradeApp screen = open(null);
		assertEquals("Server news", ((TextView) screen.findViewById(R.id.upgrade_textview_id)).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.upgrade_upgrade_button_id).getVisibility());
	}

	/** UPGRADE: the versions show; upgrade opens the market page, later just closes. */
	@Test
	public void upgradeOpensMarketAndLaterCloses() {
		UpgradeApp upgrade = open("UPGRADE");
		// The two version lines come from the curVer and newVer extras that open sets, 2.0 and
		// 2.1.
		assertEquals("The new update is available. Do you want to update?\nCurrent Version is 2.0\nNew Version is 2.1",
				((TextView) upgrade.findViewById(R.id.upgrade_textview_id)).getText().toString());
		upgrade.findViewById(R.id.upgrade_upgrade_button_id).performClick();
		Intent market = shadowOf(upgrade).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.valdator", market.getDataString());
		assertTrue(upgrade.isFinishing());

		UpgradeApp later = open("UPGRADE");
		assertEquals(View.VISIBLE, later.findViewById(R.id.upgrade_later_button_id).getVisibility());
		later.findViewById(R.id.upgrade_later_button_id).performClick();
		// Null means the later button started no activity at all.
		assertNull(shadowOf(later).getNextStartedActivity());
		assertTrue(later.isFinishing());
	}

	/** Back under FORCEUPGRADE ends the app (System.exit(0)). */
	@Test
	public void backUnderForceUpgradeEndsTheApp() {
		UpgradeApp upgrade = open("FORCEUPGRADE");
		// This manager permits everything but exit, so System.exit becomes a SecurityException.
		// The JVM running the tests survives, and the exit status can be read from the message.
		System.setSecurityManager(new SecurityManager() {
			// Both checkPermission overloads do nothing so that no other check made while the
			// manager is installed fails the test.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			upgrade.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// Reached only if onKeyDown returned without calling System.exit.
			fail("the app did not end");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removing the manager in finally keeps it from blocking exit for the rest of the run.
			System.setSecurityManager(null);
		}
	}

	private UpgradeApp open(String execute) {
		// The command is stored before the activity is built, so it is already there when the
		// screen starts.
		MChatStore.putString(app, "execute", execute);
		Intent intent = new Intent(app, UpgradeApp.class).putExtra("curVer", "2.0").putExtra("newVer", "2.1");
		// setup() runs create, start and resume, so the text and button visibility are settled
		// when this returns.
		return Robolectric.buildActivity(UpgradeApp.class, intent).setup().get();
	}
}
