/*
 * Runs Main from its launcher intent through AppFlow against the stub server. It covers first run,
 * the grouped contact list, incoming and outgoing messages, refused tokens, logout and upgrade
 * broadcasts. AppFlow.start signs in the given tokens: the first is the app's account, and the
 * others are kept in AppFlow.others as clients the tests drive directly. Results are checked in
 * MChatStore, the contact adapter, the message DAO and Robolectric's records of started activities
 * and notifications, mostly by polling with Stubs.waitFor. tearDown stops the flow after each
 * test.
 */
package com.valdator.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.valdator.AppFlow;
import com.valdator.Stubs;
import com.valdator.app.MChatApp;
import com.valdator.app.R;
import com.valdator.app.data.ContactAdapter;
import com.valdator.app.data.MChatStore;
import com.valdator.app.data.holder.ContactChatHolder;
import com.valdator.app.data.holder.ContactHolder;
import com.valdator.entitys.Contact;
import com.valdator.entitys.DeliveryState;
import com.valdator.entitys.Direction;
import com.valdator.entitys.Message;
import com.valdator.tools.Util;
import com.valdator.xmpp.MChatXmppClient;
import com.valdator.xmpp.request.Logout;
import com.valdator.xmpp.request.MessageDelivery;
import com.valdator.xmpp.request.ReadReport;
import com.valdator.xmpp.request.XMChatRequest;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

/** Main against the stub server, from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private static final String ANNA = "-1001@chat.facebook.com";
	private static final String BORIS = "-1002@chat.facebook.com";

	@After
	public void tearDown() throws Exception {
		// Also covers the test that sets AppFlow.server itself without a full start.
		AppFlow.stop();
	}

	/** First run: terms, sign-in, C2DM registration and connection; the account is stored. */
	@Test
	public void firstRunConnects() throws Exception {
		Main main = AppFlow.start("token-anna");
		assertEquals("token-anna", MChatStore.getString("fb-token"));
		// The registration id is the one returned by the stub's push registration step.
		assertEquals("c2dm-registration", MChatStore.getString("registration"));
		assertEquals(ANNA, MChatStore.getString("account_jid"));
		// The stored server address is the loopback address the stub listens on.
		assertEquals("127.0.0.1", MChatStore.getString("ip"));
		assertNotNull(MChatStore.getString("mchat-session"));
		assertEquals("Anna Petrova", ((TextView) main.findViewById(R.id.main_name)).getText().toString());
		// The account's avatar is cached under its photo hash.
		assertNotNull(MChatApp.getInstance().getAvatar(MChatApp.getInstance().getAccount().getPhotoHash()));
		// the Facebook statuses, fetched once the account is bound
		Stubs.waitFor(() -> "Drinking tea".equals(((TextView) main.findViewById(R.id.main_fb_status)).getText().toString()));
	}

	/** Declining the terms closes the app. */
	@Test
	public void declinedTermsClose() throws Exception {
		// Only the server is started, so the flow stops at the terms screen and does not sign in.
		AppFlow.server = Stubs.start("token-anna");
		Main main = Robolectric.buildActivity(Main.class, AppFlow.launcherIntent()).setup().get();
		Tos tos = AppFlow.open(main, Tos.class);
		WebView page = (WebView) tos.findViewById(R.id.tos_content);
		// Calls the page-finished callback directly before the decline button is used.
		shadowOf(page).getWebViewClient().onPageFinished(page, null);
		tos.decline.performClick();
		AppFlow.result(main, tos);
		assertTrue(main.isFinishing());
	}

	/** Roster, vCards, presence and its end give three counted, sorted groups and their rows. */
	@Test
	public void groupsCountsAndRows() throws Exception {
		// BORIS's client is signed in as well, so he counts as online.
		Main main = AppFlow.start("token-anna", "token-boris");
		final ContactAdapter adapter = main.getContactAdapter();
		final Contact boris = MChatApp.getInstance().getContactsByJid().get(BORIS);
		// Waits for his avatar to arrive and be cached before any rows are read.
		Stubs.waitFor(() -> boris.getHaveAvatar() && MChatApp.getInstance().getAvatar(boris.getPhotoHash()) != null);
		// Each group title ends with its count. Active chats has none, online has BORIS, and
		// offline has the other two sorted by name.
		assertEquals(adapter.ACTIVE_CHATS + " (0)", adapter.getGroup(0));
		assertEquals(adapter.ONLINE + " (1)", adapter.getGroup(1));
		assertEquals(adapter.OFFLINE + " (2)", adapter.getGroup(2));
		assertEquals("Clara Smirnova", ((Contact) adapter.getChild(2, 0)).getName());
		assertEquals("Dmitry Orlov", ((Contact) adapter.getChild(2, 1)).getName());

		// Child 0 of group 1 is BORIS; the row's tag is its ContactHolder.
		ContactHolder row = (ContactHolder) adapter.getChildView(1, 0, false, null, null).getTag();
		assertEquals("Boris Ivanov", row.getContactName().getText().toString());
		assertEquals("  Online on Android", row.getContactFacebookStatus().getText().toString());
		// Reads the avatar view's private field mchat by reflection; it must be true for this row.
		assertTrue((Boolean) ReflectionHelpers.getField(row.getContactAvatar(), "mchat"));

		// Boris signs out: his unavailable presence moves him to the offline group
		AppFlow.others.get("token-boris").sendPacket(new Logout());
		// His presence change moves the counts from online (1) and offline (2) to (0) and (3).
		Stubs.waitFor(() -> (adapter.OFFLINE + " (3)").equals(adapter.getGroup(2)) && (adapter.ONLINE + " (0)").equals(adapter.getGroup(1)));
	}

	/** A row's tap opens its chat; its context menu offers the chat and the user info. */
	@Test
	public void rowTapAndContextMenu() throws Exception {
		Main main = AppFlow.start("token-anna");
		// Without BORIS's client he is offline, and he sorts first in that group, ahead of the
		// other two.
		View row = main.getContactAdapter().getChildView(2, 0, false, null, null);
		row.performClick();
		Conversation chat = AppFlow.open(main, Conversation.class);
		assertEquals(BORIS, chat.getIntent().getStringExtra("jid"));

		ContextMenuBuilder menu = new ContextMenuBuilder(main);
		// The row's context menu must have his name as header and two items: one opens the chat,
		// the other opens UserInfo for his jid.
		row.createContextMenu(menu);
		assertEquals("Boris Ivanov", menu.getHeaderTitle().toString());
		assertEquals(2, menu.size());
		assertEquals(Conversation.class.getName(), menu.getItem(0).getIntent().getComponent().getClassName());
		Intent info = menu.getItem(1).getIntent();
		assertEquals(UserInfo.class.getName(), info.getComponent().getClassName());
		assertEquals(BORIS, info.getStringExtra("jid"));
	}

	/**
	 * A message is stored once (its pushed temporary copy is kept, not duplicated), acknowledged so
	 * the sender gets the receipt, the contact joins the active chats and a notification is posted.
	 */
	@Test
	public void incomingMessageStoredAckedNotified() throws Exception {
		Main main = AppFlow.start("token-anna", "token-boris");
		final Contact boris = MChatApp.getInstance().getContactsByJid().get(BORIS);
		String hash = Util.getMessageHash(ANNA, "Hello Anna");
		// Stores a temporary copy first, as a push would, under the hash the live message will
		// carry: the account's jid with the body.
		Message pushed = new Message(boris, "Hello Anna", hash, true);
		pushed.setDao(main.getHelper().getMessageDao());
		pushed.create();

		MChatXmppClient client = AppFlow.others.get("token-boris");
		// record captures the calls made on BORIS's client as strings, so the test can wait for
		// the delivery report for this hash.
		List<String> calls = AppFlow.record(client);
		client.sendPacket(new com.valdator.xmpp.request.Message(ANNA, BORIS, "chat", "Hello Anna", hash));
		Stubs.waitFor(() -> calls.contains("doDeliveryReport " + ANNA + "|" + hash));

		boris.refresh();
		// Only one message is stored. The live one took over the temporary copy and is now
		// non-temporary, IN, and DELIVERED_TO_CONTACT.
		assertEquals(1, boris.getMessages().size());
		Message stored = main.getHelper().getMessageDao().getMessageByHash(boris, hash);
		stored.refresh();
		assertFalse(stored.isTmp());
		assertEquals(Direction.IN, stored.getDirection());
		assertEquals(DeliveryState.DELIVERED_TO_CONTACT, stored.getDeliveryState());
		assertTrue(MChatApp.getInstance().getChats().contains(boris));
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Stubs.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		// Tapping the notification must open Conversation for BORIS.
		Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(Conversation.class.getName(), open.getComponent().getClassName());
		assertEquals(BORIS, open.getStringExtra("jid"));
	}

	/** A sent message goes DELIVERED_TO_SERVER, DELIVERED_TO_CONTACT, then READ_BY_CONTACT. */
	@Test
	public void sentMessageDeliveryStates() throws Exception {
		Main main = AppFlow.start("token-anna", "token-boris");
		// Row (1,0) is BORIS while his client is online.
		main.getContactAdapter().getChildView(1, 0, false, null, null).performClick();
		Conversation chat = AppFlow.open(main, Conversation.class);
		((EditText) chat.findViewById(R.id.conversation_message_out)).setText("Hi Boris");
		chat.findViewById(R.id.conversation_send).performClick();

		final Contact boris = MChatApp.getInstance().getContactsByJid().get(BORIS);
		// A sent message is hashed with the recipient's jid and the body.
		String hash = Util.getMessageHash(BORIS, "Hi Boris");
		awaitState(main, boris, hash, DeliveryState.DELIVERED_TO_SERVER);
		MChatXmppClient client = AppFlow.others.get("token-boris");
		// The bare receipt moves the message to DELIVERED_TO_CONTACT. The read report wrapped in
		// an XMChatRequest then moves it to READ_BY_CONTACT.
		client.sendPacket(new MessageDelivery(hash));
		awaitState(main, boris, hash, DeliveryState.DELIVERED_TO_CONTACT);
		client.sendPacket(new XMChatRequest(new ReadReport(BORIS).addHash(hash), BORIS, ANNA));
		awaitState(main, boris, hash, DeliveryState.READ_BY_CONTACT);
	}

	private static void awaitState(Main main, Contact contact, String hash, DeliveryState state) throws Exception {
		// Looks the message up by contact and hash on every poll and refreshes it, so each check
		// reads the stored state. A message not found yet counts as not ready.
		Stubs.waitFor(() -> {
			Message m = main.getHelper().getMessageDao().getMessageByHash(contact, hash);
			if (m != null) {
				m.refresh();
			}
			return m != null && m.getDeliveryState() == state;
		});
	}

	/** A token the server refuses is dropped and the user is sent back to sign in. */
	@Test
	public void refusedTokenSignsInAgain() throws Exception {
		// The server refuses this token, so Main starts Welcome for a result and no fb-token
		// remains stored.
		Main main = AppFlow.signIn("token-nobody");
		Stubs.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		AppFlow.open(main, Welcome.class);
		assertNull(MChatStore.getString("fb-token"));
	}

	/** An upgrade broadcast is stored and opens UpgradeApp. */
	@Test
	public void broadcastOpensUpgrade() throws Exception {
		AppFlow.start("token-anna");
		AppFlow.server.chat.broadcast("Please update", "UPGRADE", "99", "9.9");
		Stubs.waitFor(() -> {
			Intent started;
			// Drains the application's started activities until an UpgradeApp start appears; any
			// other starts met on the way are discarded.
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (UpgradeApp.class.getName().equals(started.getComponent().getClassName())) {
					return "9.9".equals(started.getStringExtra("newVer"));
				}
			}
			return false;
		});
		assertEquals("Please update", MChatStore.getString("brdMsg"));
		assertEquals("UPGRADE", MChatStore.getString("execute"));
	}

	/** Logout from Settings, confirmed: the server's logoutok clears everything, sign-in follows. */
	@Test
	public void logoutFromSettings() throws Exception {
		Main main = AppFlow.start("token-anna");
		// Builds the options menu and selects the item whose title equals the settings string.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (main.getString(R.string.main_menu_settings).equals(item.getTitle().toString())) {
				main.onOptionsItemSelected(item);
			}
		}
		SettingsScreen settings = AppFlow.open(main, SettingsScreen.class);
		// The logout preference leads Main to show a confirm dialog, and OK on that dialog starts
		// the logout.
		settings.findPreference("logout").getOnPreferenceClickListener().onPreferenceClick(settings.findPreference("logout"));
		AppFlow.result(main, settings);
		MChatDialogScreen dialog = AppFlow.open(main, MChatDialogScreen.class);
		dialog.findViewById(R.id.OK).performClick();
		AppFlow.result(main, dialog);

		// Once the server confirms the logout, Main starts Welcome. The token, the registration,
		// the contacts and the session are all cleared by then.
		Stubs.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		AppFlow.open(main, Welcome.class);
		assertNull(MChatStore.getString("fb-token"));
		assertNull(MChatStore.getString("registration"));
		assertTrue(MChatApp.getInstance().getContactsByJid().isEmpty());
		assertFalse(MChatApp.getInstance().getFacebook().isSessionValid());
	}

	/** Chat rows and contact rows each keep their own layout as the list scrolls. */
	@Test
	public void chatAndContactRowsKeepTheirLayouts() throws Exception {
		Main main = AppFlow.start("token-anna");
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.main_contacts);
		// Moves BORIS into the active chats, so group 0 has a chat row.
		MChatApp.getInstance().moveToChat(MChatApp.getInstance().getContactsByJid().get(BORIS));
		main.getContactAdapter().notifyDataChanged();
		// A 480 by 150 pixel layout shows only part of the list, so scrolling by 150 pixels brings
		// other rows onto the screen through view reuse.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 150);
		assertRowLayouts(list);
		list.scrollListBy(150);
		assertRowLayouts(list);
	}

	/**
	 * For every visible child row, a row in group 0 must carry a ContactChatHolder and a row in
	 * any other group must not. A reused view of the wrong kind fails the test.
	 */
	private static void assertRowLayouts(ExpandableListView list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			long packed = list.getExpandableListPosition(list.getFirstVisiblePosition() + i);
			if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				assertEquals(ExpandableListView.getPackedPositionGroup(packed) == 0, list.getChildAt(i).getTag() instanceof ContactChatHolder);
			}
		}
	}
}
