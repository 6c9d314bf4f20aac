/*
 * Checks SettingsScreen by clicking its list rows through the click helper, as a user would. One
 * test checks that the notification keys exist, that a click persists to the default shared
 * preferences, and that logout finishes with a result code. The other forces SDK_INT to 7 so the
 * old settings are shown, then checks the push-interval broadcast. MChatApp gets the application
 * context before each test.
 */
package com.valdator.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valdator.app.MChatApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	@Before
	public void setUp() {
		MChatApp.getInstance().setContext(RuntimeEnvironment.getApplication());
	}

	/** The preferences Notify reads are there and saved where it reads them; logout answers 887702. */
	@Test
	public void preferencesAndLogout() {
		SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		for (String key : new String[] {"notification_preference_state", "sound_notification_state",
				"sound_notification_melody", "vibrate_notification_state", "light_notification_state"}) {
			assertTrue(key, settings.findPreference(key) != null);
		}
		click(settings, "vibrate_notification_state");
		// The fallback is true, so reading false proves the click wrote the value to the default
		// shared preferences.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("vibrate_notification_state", true));

		click(settings, "logout");
		assertTrue(settings.isFinishing());
		assertEquals(887702, shadowOf(settings).getResultCode());
	}

	/** settings_old (SDK 7 and older): a new push interval is broadcast in milliseconds. */
	@Test
	public void oldSettingsBroadcastPushInterval() {
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is overwritten by reflection so the screen takes its SDK 7 path. The old value
		// is kept in sdk and restored in finally, so later tests in the run see the real level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 7);
		try {
			SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
			click(settings, "push_interval");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			ListView choices = dialog.getListView();
			// Picks the entry at index 1 of the interval list, which the test expects to be
			// broadcast as 300000 ms.
			choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
			// ListPreference posts its dismiss to the dialog's window, which is not attached here
			dialog.dismiss();
			// Runs the work queued on the main looper so the changed preference and its broadcast
			// happen before the checks.
			shadowOf(Looper.getMainLooper()).idle();
			// get(0) relies on the period broadcast being the first one sent in this test.
			Intent period = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
			assertEquals("com.valdator.action.ACTION_PERIOD", period.getAction());
			assertEquals(300000L, period.getLongExtra("push_period", 0));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	/** Clicks the row of a preference as the user would. */
	private static void click(SettingsScreen settings, String key) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are matched by identity with the Preference object, so only a preference that
			// has a row in the list is found.
			if (adapter.getItem(i) == settings.findPreference(key)) {
				// Passing the row's view, position and id mimics a tap, so the preference's own
				// click handling runs.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return;
			}
		}
		// A key with no row fails the test instead of doing nothing.
		throw new AssertionError("no row for " + key);
	}
}
