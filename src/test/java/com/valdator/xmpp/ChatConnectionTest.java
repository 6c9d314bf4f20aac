package com.valdator.xmpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.valdator.Stubs;
import com.valdator.app.MChatApp;
import com.valdator.tools.Util;
import com.valdator.xmpp.request.Composing;
import com.valdator.xmpp.request.Logout;
import com.valdator.xmpp.request.Message;
import com.valdator.xmpp.request.MessageDelivery;
import com.valdator.xmpp.request.Photo;
import com.valdator.xmpp.request.ReadReport;
import com.valdator.xmpp.request.XMChatRequest;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/** The chat connection: the real client and MChatHandler against the stub chat server. */
@RunWith(RobolectricTestRunner.class)
public class ChatConnectionTest {
	/**
	 * Jids of the users signed in with token-anna and token-boris; bind, roster and presence
	 * assertions expect exactly these strings.
	 */
	private static final String ANNA = "-1001@chat.facebook.com";
	private static final String BORIS = "-1002@chat.facebook.com";

	private StubServer server;
	private final List<MChatXmppClient> clients = new ArrayList<MChatXmppClient>();

	/** Records each listener call as "method arg|arg|...". */
	static class Recorder implements XmppListener {
		/**
		 * Callbacks may arrive on a thread other than the test thread, which polls and streams
		 * this list at the same time, hence the copy-on-write list.
		 */
		final List<String> calls = new CopyOnWriteArrayList<String>();

		private void add(String method, Object... args) {
			StringBuilder b = new StringBuilder(method);
			for (int i = 0; i < args.length; i++) {
				// The first argument follows a space and the rest follow "|"; a null argument
				// prints as "null", so doRosterItem(null, null, null) records "roster
				// null|null|null".
				b.append(i == 0 ? " " : "|").append(args[i]);
			}
			calls.add(b.toString());
		}

		public void doConnect() { add("connect"); }
		public void doStateChanged(MChatXmppClient.ConnectionState state) { add("state", state); }
		public void doAuthSuccess(String ip, String session, int timeout) { add("authSuccess", ip, session, timeout); }
		public void doAuthFail() { add("authFail"); }
		public void doBind(String jid) { add("bind", jid); }
		public void doRosterItem(String name, String jid, String subscription) { add("roster", name, jid, subscription); }
		public void doPresence(String jid, String resource, String type, String show, String photo) { add("presence", jid, resource, type, show, photo); }
		public void doVCard(String contactJid, String name, String photo) { add("vcard", contactJid, name, photo); }
		public void doMessage(String state, String from, String body, String msgDelivery, String type, String name) { add("message", state, from, body, msgDelivery, type, name); }
		public void doReadReport(String from, String hash) { add("read", from, hash); }
		public void doDeliveryReport(String from, String hash) { add("delivery", from, hash); }
		public void doMessageDelivered(String hash) { add("delivered", hash); }
		public void doBrd(String message, String execute, String version) { add("brd", message, execute, version); }
		public void doPresenceEnd() { add("presenceEnd"); }
		public void doLogout() { add("logout"); }
		public Context getContext() { return RuntimeEnvironment.getApplication(); }

		void await(final String call) throws Exception {
			// Blocks through Stubs.waitFor until an identical string has been recorded.
			Stubs.waitFor(() -> calls.contains(call));
		}

		String find(String prefix) throws Exception {
			// Waits for any call with the prefix, then returns the first match, which tests parse
			// for values they cannot predict, such as the session or the photo data.
			Stubs.waitFor(() -> calls.stream().anyMatch(c -> c.startsWith(prefix)));
			return calls.stream().filter(c -> c.startsWith(prefix)).findFirst().get();
		}
	}

	@Before
	public void setUp() throws Exception {
		MChatApp.setApplicationState(MChatApp.AppState.CONNECTING);
		server = Stubs.start("token-anna");
	}

	@After
	public void tearDown() {
		for (MChatXmppClient c : clients) {
			// Every client made in a test is logged out, including ones a test already logged out,
			// so no connection outlives the test.
			c.logout();
		}
		server.stop();
	}

	private MChatXmppClient client(String token, Recorder r) {
		MChatXmppClient c = new MChatXmppClient("127.0.0.1", server.chatPort());
		clients.add(c);
		c.setToken(token);
		c.setDevice("");
		c.getHandler().addListener(r);
		return c;
	}

	/** Connects and waits until the server has sent the friends' presence. */
	private Recorder connect(String token) throws Exception {
		Recorder r = new Recorder();
		client(token, r).connect();
		// The server sends presence-end only after the client's own presence, once the friends'
		// presences have gone out, so this returns after the whole sign-in exchange up to
		// presence.
		r.await("presenceEnd");
		return r;
	}

	@Test
	public void signInGivesAccountRosterVCardsAndPresence() throws Exception {
		// Boris signs in first, so Anna's presence step finds him online and each side receives
		// the other's presence.
		Recorder boris = connect("token-boris");
		Recorder anna = new Recorder();
		MChatXmppClient client = client("token-anna", anna);
		client.connect();
		anna.await("presenceEnd");

		assertTrue(anna.calls.contains("connect"));
		String auth = anna.find("authSuccess ");
		// The fields are the host, a numeric session and the ping interval; 30 is the server's
		// default pingInterval, sent as the success reply's timeout.
		assertTrue(auth, auth.matches("authSuccess 127\\.0\\.0\\.1\\|\\d+\\|30"));
		// The session reported to the listener is the one the client keeps and later sends back
		// when it signs in again.
		assertEquals(auth.split("\\|")[1], client.getSession());
		assertTrue(anna.calls.contains("bind " + ANNA));
		assertTrue(anna.calls.contains("state CONNECTED"));
		assertTrue(anna.calls.contains("roster Boris Ivanov|" + BORIS + "|both"));
		assertTrue(anna.calls.contains("roster Dmitry Orlov|-1004@chat.facebook.com|both"));
		// The handler also reports one roster call with no name, jid or subscription, and the test
		// pins that behaviour as it is.
		assertTrue(anna.calls.contains("roster null|null|null"));
		// The user's own vCard comes with a null contact jid; its last field is base64 of the PNG,
		// compared byte for byte with the file the server sent.
		String own = anna.find("vcard null|Anna Petrova|");
		assertArrayEquals(Files.readAllBytes(new File("stubs/photos/anna.png").toPath()),
				Base64.decode(own.substring(own.lastIndexOf('|') + 1), 0));
		// Boris is online on Android with a photo; Anna's presence reaches him
		String presence = anna.find("presence " + BORIS);
		// Resource android, no type, show chat, and a 40-hex-digit photo hash, which the server
		// computes as the SHA-1 of Boris's photo.
		assertTrue(presence, presence.matches("presence " + BORIS + "\\|android\\|null\\|chat\\|[0-9a-f]{40}"));
		// Boris sees Anna with no resource; the prefix leaves her photo field unchecked.
		boris.find("presence " + ANNA + "|null|null|chat|");

		// a contact's vCard, asked by Photo, comes with its jid
		client.sendPacket(new Photo(ANNA, BORIS));
		// The server answers Photo with the contact's jid as the iq's from, so the handler reports
		// that jid instead of null.
		String card = anna.find("vcard " + BORIS + "|Boris Ivanov|");
		assertArrayEquals(Files.readAllBytes(new File("stubs/photos/boris.png").toPath()),
				Base64.decode(card.substring(card.lastIndexOf('|') + 1), 0));
	}

	@Test
	public void wrongTokenGivesAuthFail() throws Exception {
		// the token and the auth element that carries it stay out of the log
		List<String> log = new CopyOnWriteArrayList<String>();
		// Collects every message logged under "com.mChat" so the test can check what the client
		// wrote while authenticating.
		Handler handler = new Handler() {
			@Override public void publish(LogRecord record) {
				log.add(String.valueOf(record.getMessage()));
			}

			@Override public void flush() {
			}

			@Override public void close() {
			}
		};
		Logger.getLogger("com.mChat").addHandler(handler);
		Recorder r = new Recorder();
		client("token-nobody", r).connect();
		r.await("authFail");
		// Gives the client time to log anything that follows the failure before the handler is
		// removed.
		Thread.sleep(300);
		Logger.getLogger("com.mChat").removeHandler(handler);
		// A rejected token must never lead to a bind or an authSuccess.
		assertFalse(r.calls.stream().anyMatch(c -> c.startsWith("bind") || c.startsWith("authSuccess")));
		assertTrue(log.stream().anyMatch(m -> m.startsWith("=>> <auth")));
		// Some line must start "=>> <auth", yet no line may contain the raw token or the other
		// marker string, so the auth element is logged without its content.
		assertFalse(log.toString(), log.stream().anyMatch(m -> m.contains("token-nobody") || m.contains("dG9rZW49")));
	}

	@Test
	public void messageWithDeliveryAndReadReports() throws Exception {
		Recorder boris = connect("token-boris");
		Recorder anna = new Recorder();
		MChatXmppClient client = client("token-anna", anna);
		// sent before the connection: queued, then resent after the bind
		String body = "Hi <Boris> & \"all\"";
		String hash = Util.getMessageHash(BORIS, body);
		client.sendPacket(new Message(BORIS, ANNA, "chat", body, hash));
		client.connect();

		// "delivered" comes from the server echoing the hash in msg_delivery once it has routed
		// the message.
		anna.await("delivered " + hash);
		// An acknowledged message leaves the client's queue, so clearing the queue returns
		// nothing.
		assertTrue(client.clearMessageQueue().isEmpty());
		boris.await("message null|" + ANNA + "|" + body + "|" + hash + "|chat|Anna Petrova");
		StubServer.HistoryEntry h = server.history.get(0);
		// History stores the sender and recipient uids and the raw body, for example "1001>1002:Hi
		// <Boris> & \"all\"".
		assertEquals("1001>1002:" + body, h.fromUid + ">" + h.toUid + ":" + h.body);

		// Boris's client is the first one made, by connect("token-boris").
		MChatXmppClient borisClient = clients.get(0);
		// Boris acknowledging the hash makes the server send Anna a delivery_report from his jid.
		borisClient.sendPacket(new MessageDelivery(hash));
		anna.await("delivery " + BORIS + "|" + hash);
		// The read report travels inside an XMChatRequest from Boris to Anna, and the server
		// forwards it as read_report.
		borisClient.sendPacket(new XMChatRequest(new ReadReport(BORIS).addHash(hash), BORIS, ANNA));
		anna.await("read " + BORIS + "|" + hash);
	}

	@Test
	public void chatStatesPingBroadcastReconnectAndLogout() throws Exception {
		// A one-second interval, sent as the success reply's timeout, so three pings arrive within
		// a few seconds; the reconnect sign-in later reports it as 1.
		server.chat.pingInterval = 1;
		Recorder boris = connect("token-boris");
		Recorder anna = new Recorder();
		MChatXmppClient client = client("token-anna", anna);
		client.connect();
		anna.await("presenceEnd");

		client.sendPacket(new Composing(BORIS, ANNA));
		boris.await("message composing|" + ANNA + "|null|null|chat|null");

		// pings go out at the interval the success reply gave, and get pongs
		Stubs.waitFor(() -> server.chat.pings.get() >= 3);

		server.chat.broadcast("New version", "UPGRADE", "17", "1.7");
		// The handler passes the version as "17 1.7", so the recorded call reads "brd New
		// version|UPGRADE|17 1.7".
		anna.await("brd New version|UPGRADE|17 1.7");

		client.sendPacket(new Logout());
		anna.await("logout");
		// Logging out tells every friend who is online that Anna is now unavailable, so Boris
		// receives that presence with no show or photo.
		boris.await("presence " + ANNA + "|null|unavailable|null|null");

		// the client follows a reconnect to the new address and signs in again with its session
		server.chat.reconnect("localhost");
		anna.await("state RECONNECT");
		// After the reconnect, the client signs in to the new host with the session it kept, and
		// the reply's timeout is still the 1 set above.
		anna.await("authSuccess localhost|" + client.getSession() + "|1");
		// Exactly two binds for Anna show that the whole sign-in ran again once.
		Stubs.waitFor(() -> anna.calls.stream().filter(c -> c.equals("bind " + ANNA)).count() == 2);
	}

	/**
	 * Bytes as a server may send them: skipped whitespace and unknown elements, a closing bracket
	 * that arrives alone, a presence split after a self-closing child, and the end of the stream.
	 */
	@Test
	public void splitAndUnknownServerBytesAndEndOfStream() throws Exception {
		// Port 0 takes any free port; this socket plays the server so the test controls exactly
		// how the bytes are split.
		ServerSocket raw = new ServerSocket(0);
		Recorder r = new Recorder();
		MChatXmppClient c = new MChatXmppClient("127.0.0.1", raw.getLocalPort());
		clients.add(c);
		c.getHandler().addListener(r);
		c.connect();
		Socket s = raw.accept();
		OutputStream out = s.getOutputStream();
		// The leading CRLF and the unknown ping element must be skipped before the presence is
		// parsed.
		out.write("\r\n<ping xmlns='x'/><presence from='a@b/android'><show>chat</show></presence>".getBytes("UTF-8"));
		out.flush();
		r.await("presence a@b|android|null|chat|null");
		// This is sent without its final '>'; the pause lets the client read the partial element
		// and wait for the rest.
		out.write("<presence from='c@d/iphone'><show>dnd</show></presence".getBytes("UTF-8"));
		out.flush();
		Thread.sleep(300);
		out.write('>');
		out.flush();
		r.await("presence c@d|iphone|null|dnd|null");
		// The self-closing photo child must not be taken as the end of the presence; otherwise a
		// presence with show null would be reported, which the assertion below rules out.
		out.write("<presence from='e@f/bb'><photo/>".getBytes("UTF-8"));
		out.flush();
		Thread.sleep(300);
		out.write("<show>away</show></presence>".getBytes("UTF-8"));
		out.flush();
		r.await("presence e@f|bb|null|away|null");
		assertFalse(r.calls.contains("presence e@f|bb|null|null|null"));
		s.close();
		raw.close();
		// Closing the socket ends the stream, which the client reports as ERROR_CONNECT.
		r.await("state ERROR_CONNECT");
	}
}
