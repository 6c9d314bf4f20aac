/*
 * Checks the notifications Notify posts for pushed messages and the ongoing one shown when Home is
 * pressed on Main. push sends a C2DM RECEIVE broadcast with a JSON payload and idles the looper.
 * shown reads back the notification with the given jid as tag and the fixed id 2348234. The first
 * test changes preferences through the settings screen between pushes and checks that defaults,
 * sound and lights follow them. The second test taps a notification, opens the chat it starts, and
 * presses Home.
 */
package com.valdator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;

import com.valdator.AppFlow;
import com.valdator.app.data.MChatStore;
import com.valdator.app.screens.Conversation;
import com.valdator.app.screens.Main;
import com.valdator.app.screens.SettingsScreen;
import com.valdator.db.MChatDatabaseHelper;
import com.valdator.entitys.Account;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Notify's notifications as the push receiver and the screens post and cancel them. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
	private static final String BORIS = "-1002@chat.facebook.com";
	private static final String CLARA = "-1003@chat.facebook.com";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshPreferences() {
		// Notify keeps the preferences of its first call for the process; each test has a new one.
		ReflectionHelpers.setStaticField(Notify.class, "preferences", null);
	}

	private void push(String jid, String sender, String text) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("data",
				"{\"sender\":\"" + sender + "\",\"message\":\"" + text + "\",\"jid\":\"" + jid + "\",\"timestamp\":1700000000}"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification shown(String jid) {
		return shadowOf(MChatApp.getInstance().getNotificationManager()).getNotification(jid, 2348234);
	}

	@Test
	public void oneNotificationPerContactWithTheSettingsPreferences() throws Exception {
		Account account = new Account();
		account.setJid("-1001@chat.facebook.com");
		// Without an account row that matches account_jid, the pushed message has no account to be
		// stored under.
		new MChatDatabaseHelper(app).getAccountDao().create(account);
		MChatStore.putString(app, "account_jid", account.getJid());
		SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();

		push(BORIS, "Boris Ivanov", "one");
		Notification n = shown(BORIS);
		// With every setting at its default, sound and vibration use the system defaults, and the
		// light is on in green.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
		assertEquals(Notification.FLAG_SHOW_LIGHTS, n.flags & Notification.FLAG_SHOW_LIGHTS);
		assertEquals(0xFF00FF00, n.ledARGB);

		((CheckBoxPreference) settings.findPreference("vibrate_notification_state")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("light_notification_state")).setChecked(false);
		// The melody is written through the preference's editor and committed, so that the next
		// push reads it.
		settings.findPreference("sound_notification_melody").getEditor()
				.putString("sound_notification_melody", "content://media/internal/audio/media/7").commit();
		push(CLARA, "Clara Smirnova", "two");
		n = shown(CLARA);
		// With vibration and light off and a melody chosen, defaults is 0 and the sound is the
		// chosen content uri.
		assertEquals(0, n.defaults);
		assertEquals(Uri.parse("content://media/internal/audio/media/7"), n.sound);
		assertEquals(0, n.flags & Notification.FLAG_SHOW_LIGHTS);

		((CheckBoxPreference) settings.findPreference("notification_preference_state")).setChecked(false);
		// With notifications switched off, the contact's notification is still replaced with the
		// new text, but it has no defaults and no sound.
		push(BORIS, "Boris Ivanov", "three");
		n = shown(BORIS);
		assertEquals(0, n.defaults);
		assertNull(n.sound);
		assertEquals("three", shadowOf(n).getContentText());
		// Two notifications, one per contact: the third push replaced the first one rather than
		// adding another.
		assertEquals(2, shadowOf(MChatApp.getInstance().getNotificationManager()).size());
	}

	@Test
	public void tappedNotificationOpensTheChatWhichCancelsItAndHomeShowsTheOngoingOne() throws Exception {
		Main main = AppFlow.start("token-anna");
		try {
			push(BORIS, "Boris Ivanov", "hello");
			Intent tapped = shadowOf(shown(BORIS).contentIntent).getSavedIntent();
			// onNewIntent is protected, so reflection delivers the tapped intent as if the running
			// Main had been reused.
			ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, tapped));
			Intent chat = shadowOf(main).getNextStartedActivityForResult().intent;
			assertEquals(Conversation.class.getName(), chat.getComponent().getClassName());
			// Setting up the started Conversation is what cancels that contact's notification.
			Robolectric.buildActivity(Conversation.class, chat).setup();
			assertNull(shown(BORIS));

			main.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
			// The ongoing notification is posted with a null tag under the same id.
			Notification ongoing = shown(null);
			assertNotNull(ongoing);
			assertEquals(Notification.FLAG_ONGOING_EVENT, ongoing.flags & Notification.FLAG_ONGOING_EVENT);
			assertEquals("mChat", shadowOf(ongoing).getContentTitle().toString());
			Intent open = shadowOf(ongoing.contentIntent).getSavedIntent();
			assertEquals(Main.class.getName(), open.getComponent().getClassName());
			assertEquals(Intent.ACTION_MAIN, open.getAction());
			assertEquals(true, open.hasCategory(Intent.CATEGORY_LAUNCHER));
			NotificationManager manager = MChatApp.getInstance().getNotificationManager();
			// Only the ongoing notification remains.
			assertEquals(1, shadowOf(manager).size());
		} finally {
			AppFlow.stop();
		}
	}
}
