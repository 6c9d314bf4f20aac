/*
 * Drives C2DMReceiver with the broadcasts the C2DM service would send. It checks the intents the
 * receiver starts, the registration it stores, the connect broadcast it sends, and the message it
 * saves and notifies. broadcast clears the recorded services and broadcasts before each send. As a
 * result, getNextStartedService and connected see only what that one broadcast caused.
 */
package com.valdator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.valdator.app.data.MChatStore;
import com.valdator.app.screens.Main;
import com.valdator.db.MChatDatabaseHelper;
import com.valdator.entitys.Account;
import com.valdator.entitys.Contact;
import com.valdator.entitys.DeliveryState;
import com.valdator.entitys.Direction;
import com.valdator.entitys.Message;
import com.valdator.tools.Util;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** C2DMReceiver as the manifest registers it; the tests play Google's C2DM service. */
@RunWith(RobolectricTestRunner.class)
public class C2DMReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);

	private void broadcast(Intent intent) {
		shadowApp.clearStartedServices();
		shadowApp.getBroadcastIntents().clear();
		app.sendBroadcast(intent);
		// Idling runs the receiver and anything it posted before the asserts look at the results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The registration sent with the last com.valdator.client.CONNECT, or null when none was sent. */
	private String connected() {
		// Returns the first CONNECT in the recorded list. Because broadcast clears the list, this
		// comes from the latest send only.
		for (Intent i : shadowApp.getBroadcastIntents()) {
			if ("com.valdator.client.CONNECT".equals(i.getAction())) {
				return i.getStringExtra("registration");
			}
		}
		return null;
	}

	@Test
	public void startRegistersWithC2dmOnceAndConnectsWithTheId() {
		broadcast(new Intent("com.valdator.service.START"));
		Intent register = shadowApp.getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("push-sender@messenger.example", register.getStringExtra("sender"));
		assertNotNull(register.getParcelableExtra("app"));
		// No connect has been sent yet, because the receiver waits for the registration id.
		assertNull(connected());

		// C2DM answers with the registration id
		broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
		assertEquals("reg-42", MChatStore.getString(app, "registration"));
		assertEquals("reg-42", connected());

		// the next start reuses it
		broadcast(new Intent("com.valdator.service.START"));
		// A null here shows that no second REGISTER was started, while connect is still sent with
		// the stored id.
		assertNull(shadowApp.getNextStartedService());
		assertEquals("reg-42", connected());

		// STOP unregisters and forgets it, so a start registers again
		broadcast(new Intent("com.valdator.service.STOP"));
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowApp.getNextStartedService().getAction());
		assertNull(MChatStore.getString(app, "registration"));
		// The unregistered reply only shows a toast and sends no connect.
		broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.valdator"));
		assertEquals("PUSH unregistered success.", ShadowToast.getTextOfLatestToast());
		assertNull(connected());
		broadcast(new Intent("com.valdator.service.START"));
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowApp.getNextStartedService().getAction());
	}

	@Test
	public void registrationErrorConnectsWithoutPush() {
		broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		// On error the stored registration is the empty string, not null. Connect is still sent
		// with it, so the client runs without push.
		assertEquals("", MChatStore.getString(app, "registration"));
		assertEquals("", connected());
		assertEquals(app.getString(R.string.cant_register_c2dm), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bootStartsTheService() throws Exception {
		broadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
		// The service start is polled up to 100 times at 20 ms each, two seconds in all, because
		// it may arrive after the looper has idled.
		Intent started = null;
		for (int i = 0; i < 100 && started == null; i++) {
			Thread.sleep(20);
			started = shadowApp.getNextStartedService();
		}
		assertEquals("com.valdator.service.MChatService", started.getAction());
	}

	@Test
	public void receiveStoresThePushedMessageAndNotifies() throws Exception {
		MChatDatabaseHelper db = new MChatDatabaseHelper(app);
		Account account = new Account();
		account.setJid("-1001@chat.facebook.com");
		db.getAccountDao().create(account);
		// The account row and the account_jid key give the pushed message an account to belong to.
		MChatStore.putString(app, "account_jid", account.getJid());
		String jid = "-1002@chat.facebook.com";

		broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("data",
				"{\"sender\":\"Boris Ivanov\",\"message\":\"hi there\",\"jid\":\"" + jid + "\",\"timestamp\":1700000000}"));

		// The sender had no contact before the push; one is created with its name and marked as in
		// chat.
		Contact contact = db.getContactDao().findContactByAccountAndJid(account, jid);
		assertEquals("Boris Ivanov", contact.getName());
		assertTrue(contact.getChat());
		List<Message> messages = db.getMessageDao().queryForAll();
		assertEquals(1, messages.size());
		Message m = messages.get(0);
		assertEquals("hi there", m.getBody());
		assertEquals(Util.getMessageHash(account.getJid(), "hi there"), m.getHash());
		assertEquals(Direction.IN, m.getDirection());
		assertEquals(DeliveryState.DELIVERED_TO_CONTACT, m.getDeliveryState());
		// The pushed timestamp is in seconds: 1700000000 becomes 1700000000000 ms, both on the
		// message and under lastTimestamp.
		assertEquals(1700000000000L, (long) m.getDatetime());
		assertEquals(1700000000000L, (long) MChatStore.getLong(app, "lastTimestamp"));

		// Notifications use the sender's jid as the tag with the fixed id 2348234, so each contact
		// holds at most one.
		Notification n = shadowOf(MChatApp.getInstance().getNotificationManager()).getNotification(jid, 2348234);
		assertTrue(shadowOf(n).getContentTitle().toString().endsWith(" Boris Ivanov"));
		assertEquals("hi there", shadowOf(n).getContentText());
		// Tapping the notification opens Main with the jid extra.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Main.class.getName(), open.getComponent().getClassName());
		assertEquals(jid, open.getStringExtra("jid"));
		assertFalse(contact.getHaveAvatar());
	}
}
