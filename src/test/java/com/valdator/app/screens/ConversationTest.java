/*
 * Drives the Conversation screen end to end under Robolectric. Each test signs the app's account
 * in through AppFlow and connects a raw socket Peer as the contact, then opens the chat by
 * clicking that contact's row in Main's list. Outgoing text is checked on the Peer's received
 * stream. Incoming text and receipts are written by the Peer as raw XML, and the test then polls
 * the stored messages until the expected delivery state appears. tearDown stops the flow and
 * closes the Peer after every test.
 */
package com.valdator.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.HandlerThread;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdator.AppFlow;
import com.valdator.Stubs;
import com.valdator.app.MChatApp;
import com.valdator.app.R;
import com.valdator.app.data.ContactAdapter;
import com.valdator.entitys.Contact;
import com.valdator.entitys.DeliveryState;
import com.valdator.entitys.Message;
import com.valdator.tools.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** Conversation's text jobs, opened from the contact list, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
	/**
	 * The history test feeds user ids 1001 and 1003 and reads the results under jids of this form,
	 * so a jid is the id with a leading minus at this domain.
	 */
	static final String ANNA = "-1001@chat.facebook.com";
	static final String BORIS = "-1002@chat.facebook.com";

	/** The contact's side: a second client of the stub chat server, signed in by token. */
	static class Peer {
		final Socket socket;
		/**
		 * Holds everything read from the socket. The reader thread appends to it while the test
		 * thread reads it, which is why it is a StringBuffer and not a StringBuilder.
		 */
		final StringBuffer in = new StringBuffer();

		/**
		 * Connects and runs the whole sign-in before returning: stream header, features, token
		 * auth, then presence. Each waitFor blocks until the matching reply has arrived, so the
		 * sends must keep this order. A reply that never comes leaves the constructor inside
		 * Stubs.waitFor.
		 */
		Peer(StubServer server, String token) throws Exception {
			socket = new Socket("127.0.0.1", server.chatPort());
			// Copies every chunk the server sends into in. It stops at end of stream, or on the
			// IOException raised once tearDown closes the socket.
			Thread reader = new Thread(() -> {
				byte[] b = new byte[8192];
				try {
					InputStream is = socket.getInputStream();
					for (int n; (n = is.read(b)) > 0;) {
						in.append(new String(b, 0, n, "UTF-8"));
					}
				} catch (IOException e) {
					// closed
				}
			});
			// A daemon thread, so a reader still blocked in read cannot keep the JVM alive.
			reader.setDaemon(true);
			reader.start();
			send("<stream:stream to=\"chat.facebook.com\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">");
			waitFor("</stream:features>");
			// The digest is the MD5 of the token, the device and id values sent below, and the
			// server's secret. %032x zero-pads the positive BigInteger to 32 hex digits, so a hash
			// whose first byte is 0x0a starts with "0a" and keeps its full length.
			String digest = String.format("%032x", new java.math.BigInteger(1,
					MessageDigest.getInstance("MD5").digest((token + "android0" + server.users.secret).getBytes("UTF-8"))));
			String auth = "token=" + token + "&device=android&id=0&digest=" + digest;
			// The auth string is Base64 encoded inside a SASL auth element with the X-MCHAT
			// mechanism; the next wait is for the server's acceptance.
			send("<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" mechanism=\"X-MCHAT\">" + Base64.getEncoder().encodeToString(auth.getBytes("UTF-8")) + "</auth>");
			waitFor("</success>");
			// Presence goes last. The constructor returns only after the server has ended its
			// presence burst with presence-end.
			send("<presence/>");
			waitFor("<presence-end/>");
		}

		/**
		 * Flushes on every call so the server has each stanza before the caller starts waiting for
		 * the reply.
		 */
		void send(String xml) throws IOException {
			socket.getOutputStream().write(xml.getBytes("UTF-8"));
			socket.getOutputStream().flush();
		}

		/** Sends a chat message to Anna, hashed with her jid as senders hash. */
		String say(String body) throws IOException {
			// The hash is returned so tests can wait for the app's read report that carries it.
			// The & is escaped before < and >, so the ampersands those two replacements add are
			// not escaped a second time.
			String hash = Util.getMessageHash(ANNA, body);
			send("<message to=\"" + ANNA + "\" type=\"chat\" msg_delivery=\"" + hash + "\"><body>"
					+ body.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</body></message>");
			return hash;
		}

		void waitFor(String text) throws Exception {
			// Matches against everything received so far in the session, so text that arrived
			// earlier satisfies a later wait too.
			Stubs.waitFor(() -> in.toString().contains(text));
		}
	}

	Main main;
	Peer boris;

	@After
	public void tearDown() throws Exception {
		// Stops the flow first, then closes BORIS's socket, which also ends its reader thread.
		// boris stays null in a test that never calls start.
		AppFlow.stop();
		if (boris != null) {
			boris.socket.close();
		}
	}

	/** Signs Anna in, Boris too, and opens Anna's chat with the contact from the contact list. */
	Conversation start(String jid) throws Exception {
		// AppFlow.start also sets AppFlow.server, which the Peer needs on the next line.
		main = AppFlow.start("token-anna");
		boris = new Peer(AppFlow.server, "token-boris");
		return openChat(main, jid);
	}

	/**
	 * Walks every group and child of the contact adapter until a child's jid matches. It builds
	 * that row's view with the list as parent, clicks it, and lets AppFlow.open take the
	 * Conversation the click started. The first match wins, and a jid with no row fails the test.
	 */
	static Conversation openChat(Activity main, String jid) throws Exception {
		ContactAdapter a = ((Main) main).getContactAdapter();
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.main_contacts);
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				if (jid.equals(((Contact) a.getChild(g, c)).getJid())) {
					a.getChildView(g, c, false, null, list).performClick();
					return AppFlow.open(main, Conversation.class);
				}
			}
		}
		throw new AssertionError("no row for " + jid);
	}

	static List<Message> messages(String jid) throws Exception {
		// Refreshes the contact before reading it, so each poll sees what the app has stored since
		// the last one. The result is copied into a new list that callers may index freely.
		Contact c = MChatApp.getInstance().getContactsByJid().get(jid);
		c.refresh();
		return new ArrayList<Message>(c.getMessages());
	}

	static Message last(String jid) throws Exception {
		List<Message> l = messages(jid);
		// Returns null while nothing is stored yet, so waitFor conditions can call it before the
		// first message arrives.
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	static void waitState(String jid, DeliveryState state) throws Exception {
		// Only the newest message's state counts, and each call to last re-reads the store.
		Stubs.waitFor(() -> last(jid) != null && last(jid).getDeliveryState() == state);
	}

	/** The row the chat's list shows for a position. */
	static View row(Conversation chat, int position) {
		ListView list = (ListView) chat.findViewById(R.id.conversation_list);
		// Passing no recycled view makes every call run the adapter's full getView path.
		return list.getAdapter().getView(position, null, list);
	}

	static long handlerThreads() {
		// Counts the live HandlerThreads in the whole JVM; used to see whether building rows
		// starts new ones.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof HandlerThread).count();
	}

	@Test
	public void sendTextThroughThreeDeliveryStates() throws Exception {
		Conversation chat = start(BORIS);
		((EditText) chat.findViewById(R.id.conversation_message_out)).setText("Hello Boris");
		chat.findViewById(R.id.conversation_send).performClick();
		boris.waitFor("<body>Hello Boris</body>");
		waitState(BORIS, DeliveryState.DELIVERED_TO_SERVER);
		// The stored hash uses the contact's jid with the body, the same rule Peer.say applies
		// with the recipient's jid.
		String hash = last(BORIS).getHash();
		assertEquals(Util.getMessageHash(BORIS, "Hello Boris"), hash);
		// The input field is emptied once the message is sent.
		assertEquals("", ((EditText) chat.findViewById(R.id.conversation_message_out)).getText().toString());

		// A bare msg_delivery carrying the hash is the contact's receipt and moves the message to
		// DELIVERED_TO_CONTACT. The read_report inside an xmchat envelope then moves it to
		// READ_BY_CONTACT.
		boris.send("<msg_delivery>" + hash + "</msg_delivery>");
		waitState(BORIS, DeliveryState.DELIVERED_TO_CONTACT);
		boris.send("<xmchat from=\"" + BORIS + "\" to=\"" + ANNA + "\"><xmchat-body><read_report from=\"" + BORIS + "\">"
				+ hash + "</read_report></xmchat-body></xmchat>");
		waitState(BORIS, DeliveryState.READ_BY_CONTACT);
		// Row 0 is the only message in the chat; its delivery view must be drawn from the
		// delivery_read drawable.
		View delivery = row(chat, 0).findViewById(R.id.message_delivery);
		assertEquals(R.drawable.delivery_read, shadowOf(delivery.getBackground()).getCreatedFromResId());
	}

	@Test
	public void receivedTextShowsSmileysAndLinksAndIsReported() throws Exception {
		Conversation chat = start(BORIS);
		String hash = boris.say("Hi :-) see http://example.org/x");
		// The chat is empty before this, so the first stored message is the one row 0 shows.
		Stubs.waitFor(() -> last(BORIS) != null);
		TextView text = (TextView) row(chat, 0).findViewById(R.id.textMessage);
		Spanned shown = (Spanned) text.getText();
		// ":-)" is drawn, the ":/" inside the link is not
		assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
		// Only the tail is compared, because the start of the text carries the smiley's ImageSpan.
		assertTrue(shown.toString(), shown.toString().endsWith(" see http://example.org/x"));
		assertEquals("http://example.org/x", shown.getSpans(0, shown.length(), URLSpan.class)[0].getURL());
		// Showing the message in the open chat sends a read report with its hash to the Peer and
		// marks the stored message READ_BY_CONTACT.
		boris.waitFor(hash + "</read_report>");
		waitState(BORIS, DeliveryState.READ_BY_CONTACT);
		// rows shown again start no threads of their own
		long threads = handlerThreads();
		// Builds the same row five more times; the HandlerThread count must not rise above the
		// count taken before.
		for (int i = 0; i < 5; i++) {
			row(chat, 0);
		}
		assertTrue(handlerThreads() + " > " + threads, handlerThreads() <= threads);

		// another contact's message, while this chat is on screen, shows as a toast
		new Peer(AppFlow.server, "token-clara").say("Ping");
		// The expected toast joins the third client's display name, the says string and the body,
		// with a single space between each.
		String toast = "Clara Smirnova " + chat.getString(R.string.says) + " Ping";
		Stubs.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void chatStatesBothWays() throws Exception {
		Conversation chat = start(BORIS);
		EditText out = (EditText) chat.findViewById(R.id.conversation_message_out);
		// One character typed sends a composing chat state to the Peer. The paused state follows
		// after the wait below, and emptying the field sends gone.
		out.setText("H");
		boris.waitFor("<composing");
		Thread.sleep(3000); // paused comes after more than 10 s without a key
		boris.waitFor("<paused");
		out.setText("");
		boris.waitFor("<gone");

		// The Peer's own composing state carries no body; the chat shows it as the composing
		// string in the chat_account view.
		boris.send("<message to=\"" + ANNA + "\" type=\"chat\"><composing xmlns=\"http://jabber.org/protocol/chatstates\"/></message>");
		TextView status = (TextView) chat.findViewById(R.id.chat_account);
		String composing = chat.getString(R.string.composing);
		Stubs.waitFor(() -> composing.contentEquals(status.getText()));
	}

	@Test
	public void pickedSmileyGoesInAtTheCursor() throws Exception {
		Conversation chat = start(BORIS);
		EditText out = (EditText) chat.findViewById(R.id.conversation_message_out);
		out.setText("ab");
		// Puts the cursor between a and b, where the smiley must be inserted.
		out.setSelection(1);
		chat.findViewById(R.id.conversation_smiles).performClick();
		Smiles smiles = AppFlow.open(chat, Smiles.class);
		// The smiley list is filled asynchronously, so the test waits until it holds more than
		// five entries before it looks up a position.
		Stubs.waitFor(() -> MChatApp.SMILES_LIST.size() > 5);
		android.widget.GridView grid = (android.widget.GridView) smiles.findViewById(R.id.smiles_grid);
		// Looks up the grid position of the smiley whose text starts with ":-) ". The trailing
		// space is part of the inserted text, which gives "a:-) b".
		int pos = MChatApp.SMILES_LIST.indexOf(MChatApp.SMILES.values().stream()
				.filter(s -> s.getText().startsWith(":-) ")).findFirst().get());
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
		// A pick finishes the Smiles screen, and AppFlow.result passes its result back to the
		// chat.
		assertTrue(smiles.isFinishing());
		AppFlow.result(chat, smiles);
		assertEquals("a:-) b", out.getText().toString());
	}

	@Test
	public void historyOfFiveFillsAnEmptyChat() throws Exception {
		main = AppFlow.start("token-anna");
		// Entries start one hour back and are one second apart.
		long t = System.currentTimeMillis() - 3600000L;
		for (int i = 0; i < 6; i++) {
			// Six entries alternate in direction: even i runs from 1003 to the account 1001, odd i
			// the other way. Only five come back, starting with i = 1, so the oldest entry is
			// dropped.
			AppFlow.server.history.add(new StubServer.HistoryEntry(i % 2 == 0 ? "1003" : "1001", i % 2 == 0 ? "1001" : "1003", "old " + i, t + i * 1000L));
		}
		String clara = "-1003@chat.facebook.com";
		Conversation chat = openChat(main, clara);
		Stubs.waitFor(() -> messages(clara).size() == 5);
		Message first = messages(clara).get(0);
		assertEquals("old 1", first.getBody());
		// History messages are stored as temporary. An outgoing one is hashed with the contact's
		// jid and an incoming one with the account's, the same rule as for live messages.
		assertTrue(first.isTmp());
		assertEquals(com.valdator.entitys.Direction.OUT, first.getDirection());
		assertEquals(Util.getMessageHash(clara, "old 1"), first.getHash());
		Message in = messages(clara).get(1);
		assertEquals(Util.getMessageHash(ANNA, "old 2"), in.getHash());
		// Times keep their one-second step: entry i = 2 is t + 2000 ms, allowing up to 999 ms of
		// difference.
		assertEquals(t + 2000L, in.getDatetime(), 999L);
		// Loading history also puts the contact among the active chats.
		assertTrue(MChatApp.getInstance().getChats().contains(MChatApp.getInstance().getContactsByJid().get(clara)));
		Stubs.waitFor(() -> ((ListView) chat.findViewById(R.id.conversation_list)).getAdapter().getCount() == 5);
		assertNotNull(row(chat, 4));
	}
}
