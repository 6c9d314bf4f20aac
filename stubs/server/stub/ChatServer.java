/*
 * Part of the stub server: a small working replacement of the mChat chat server, written from
 * the client's own parsers (xmpp/response) and request classes (xmpp/request). It speaks the
 * dialect as MChatXmppClient.getElem cuts it: every element is written whole in one write and
 * flushed, never separated by whitespace. Users and the secret come from Users
 * (stubs/users.properties); routed messages go to StubServer.history.
 */
package stub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ChatServer {
	private final StubServer server;
	private ServerSocket socket;
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	/** Sender's uid of each routed message, by its hash, for the recipient's receipt. */
	private final Map<String, String> senders = new ConcurrentHashMap<String, String>();
	private final AtomicInteger sessionIds = new AtomicInteger(1000);

	/** Seconds between the client's pings; sent as the success reply's "timeout" attribute. */
	public volatile int pingInterval = 30;
	/** Pings answered so far. */
	public final AtomicInteger pings = new AtomicInteger();

	public ChatServer(StubServer server) {
		this.server = server;
	}

	public void start() throws IOException {
		socket = new ServerSocket();
		socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		Thread accept = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Socket s = socket.accept();
						s.setTcpNoDelay(true);
						final Session session = new Session(s);
						sessions.add(session);
						Thread t = new Thread(new Runnable() {
							public void run() {
								session.run();
							}
						}, "stub-chat-session");
						t.setDaemon(true);
						t.start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "stub-chat-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// nothing to do
		}
		for (Session s : sessions) {
			s.close();
		}
	}

	public int getPort() {
		return socket == null ? 0 : socket.getLocalPort();
	}

	/** Sends a broadcast to every signed-in user; null attributes are left out. */
	public void broadcast(String text, String execute, String upgVersion, String upgVersionName) {
		String xml = "<broadcast" + attr("execute", execute) + attr("upgVersion", upgVersion)
				+ attr("upgVersionName", upgVersionName) + ">" + esc(text) + "</broadcast>";
		for (Session s : sessions) {
			if (s.user != null) {
				s.send(xml);
			}
		}
	}

	/** Tells every signed-in user to connect again at another address. */
	public void reconnect(String ip) {
		for (Session s : sessions) {
			if (s.user != null) {
				s.send("<reconnect>" + esc(ip) + "</reconnect>");
			}
		}
	}

	/** The latest session of a user who has sent presence and not logged out. */
	private Session online(String uid) {
		Session found = null;
		for (Session s : sessions) {
			if (s.online && s.user != null && s.user.uid.equals(uid)) {
				found = s;
			}
		}
		return found;
	}

	private class Session {
		private final Socket s;
		private OutputStream out;
		private final StringBuilder in = new StringBuilder();
		volatile Users.User user;
		volatile boolean online;

		Session(Socket s) {
			this.s = s;
		}

		void run() {
			try {
				out = s.getOutputStream();
				InputStream is = s.getInputStream();
				byte[] buf = new byte[8192];
				java.io.ByteArrayOutputStream pending = new java.io.ByteArrayOutputStream();
				int n;
				while ((n = is.read(buf)) > 0) {
					pending.write(buf, 0, n);
					String text = pending.toString("UTF-8");
					// keep an unfinished UTF-8 sequence for the next read
					if (text.endsWith("\uFFFD")) {
						continue;
					}
					pending.reset();
					in.append(text);
					String elem;
					while ((elem = next()) != null) {
						handle(elem);
					}
				}
			} catch (Exception e) {
				// connection ended
			} finally {
				goOffline();
				sessions.remove(this);
				close();
			}
		}

		void close() {
			try {
				s.close();
			} catch (IOException e) {
				// nothing to do
			}
		}

		synchronized void send(String xml) {
			try {
				out.write(xml.getBytes("UTF-8"));
				out.flush();
			} catch (Exception e) {
				close();
			}
		}

		/** Cuts the next whole element (or the stream's opening) off the input, or null. */
		private String next() {
			int start = 0;
			while (start < in.length() && Character.isWhitespace(in.charAt(start))) {
				start++;
			}
			in.delete(0, start);
			if (in.length() == 0 || in.charAt(0) != '<') {
				return null;
			}
			if (in.indexOf("<?") == 0) {
				int end = in.indexOf("?>");
				if (end < 0) {
					return null;
				}
				return cut(end + 2);
			}
			int depth = 0;
			int i = 0;
			while (true) {
				int open = in.indexOf("<", i);
				int close = open < 0 ? -1 : in.indexOf(">", open);
				if (close < 0) {
					return null;
				}
				String tag = in.substring(open, close + 1);
				if (tag.startsWith("</")) {
					depth--;
				} else if (!tag.endsWith("/>")) {
					// the stream's opening stays open to the end
					if (depth == 0 && tag.matches("<[\\w:]*stream[\\s>][\\s\\S]*")) {
						return cut(close + 1);
					}
					depth++;
				}
				i = close + 1;
				if (depth <= 0) {
					return cut(i);
				}
			}
		}

		private String cut(int end) {
			String elem = in.substring(0, end);
			in.delete(0, end);
			return elem;
		}

		private void handle(String xml) throws Exception {
			if (xml.startsWith("<?") || xml.startsWith("</")) {
				return;
			}
			if (!xml.endsWith("/>") && xml.matches("<[\\w:]*stream[\\s>][\\s\\S]*")) {
				send("<?xml version='1.0'?><stream:stream xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\""
						+ " id=\"" + sessionIds.incrementAndGet() + "\" from=\"chat.facebook.com\" version=\"1.0\">"
						+ "<stream:features><mechanisms xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><mechanism>X-MCHAT</mechanism>"
						+ "</mechanisms></stream:features>");
				return;
			}
			Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
			String name = e.getTagName();
			if (name.equals("auth")) {
				auth(e.getTextContent().trim());
			} else if (user == null) {
				return;
			} else if (name.equals("iq")) {
				iq(e);
			} else if (name.equals("presence")) {
				presence();
			} else if (name.equals("message")) {
				message(e);
			} else if (name.equals("msg_delivery")) {
				String hash = e.getTextContent();
				String sender = senders.remove(hash);
				Session to = sender == null ? null : online(sender);
				if (to != null) {
					to.send("<delivery_report from=\"" + esc(user.jid()) + "\">" + esc(hash) + "</delivery_report>");
				}
			} else if (name.equals("xmchat")) {
				Users.User u = server.users.byJid(e.getAttribute("to"));
				Session to = u == null ? null : online(u.uid);
				Element report = child(e, "read_report");
				if (to != null && report != null) {
					to.send("<read_report from=\"" + esc(e.getAttribute("from")) + "\">"
							+ esc(report.getTextContent()) + "</read_report>");
				}
			} else if (name.equals("ping")) {
				pings.incrementAndGet();
				send("<pong/>");
			} else if (name.equals("offline")) {
				send("<logoutok/>");
				goOffline();
			}
		}

		private void auth(String body) throws Exception {
			String token = null, device = null, id = null, digest = null;
			for (String pair : new String(Base64.getDecoder().decode(body), "UTF-8").split("&")) {
				int eq = pair.indexOf('=');
				String key = pair.substring(0, eq), value = pair.substring(eq + 1);
				if (key.equals("token")) {
					token = value;
				} else if (key.equals("device")) {
					device = value;
				} else if (key.equals("id")) {
					id = value;
				} else if (key.equals("digest")) {
					digest = value;
				}
			}
			Users.User u = server.users.byToken(token);
			if (u == null || digest == null || !digest.equals(md5(token + device + id + server.users.secret))) {
				send("<failure xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><not-authorized/></failure>");
				return;
			}
			user = u;
			String session = "0".equals(id) ? String.valueOf(sessionIds.incrementAndGet()) : id;
			send("<success xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" timeout=\"" + pingInterval + "\">"
					+ esc(session) + "</success>");
		}

		private void iq(Element e) throws Exception {
			String id = e.getAttribute("id");
			if (id.equals("bind")) {
				send("<iq type=\"result\" id=\"bind\"><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><jid>"
						+ esc(user.jid()) + "</jid></bind></iq>");
			} else if (id.equals("roster")) {
				StringBuilder b = new StringBuilder("<iq type=\"result\" id=\"roster\"><query xmlns=\"jabber:iq:roster\">");
				for (String uid : user.friends) {
					Users.User f = server.users.byUid(uid);
					if (f != null) {
						b.append("<item jid=\"").append(esc(f.jid())).append("\" name=\"").append(esc(f.name))
								.append("\" subscription=\"both\"/>");
					}
				}
				send(b.append("</query></iq>").toString());
			} else if (id.equals("vcard")) {
				send("<iq type=\"result\" id=\"vcard\">" + vCard(user) + "</iq>");
			} else {
				// a contact's vCard (Photo): the id is that contact's jid
				Users.User f = server.users.byJid(id);
				if (f != null) {
					send("<iq from=\"" + esc(f.jid()) + "\" to=\"" + esc(user.jid()) + "\" type=\"result\" id=\""
							+ esc(id) + "\">" + vCard(f) + "</iq>");
				}
			}
		}

		/** The friends' presence and its end to this user, this user's presence to them. */
		private void presence() throws Exception {
			online = true;
			for (String uid : user.friends) {
				Session f = online(uid);
				if (f != null) {
					send(presenceOf(f.user, user));
					f.send(presenceOf(user, f.user));
				}
			}
			send("<presence-end/>");
		}

		private void message(Element e) {
			String hash = e.getAttribute("msg_delivery");
			Element body = child(e, "body");
			Users.User to = server.users.byJid(e.getAttribute("to"));
			if (to == null) {
				return;
			}
			StringBuilder b = new StringBuilder("<message from=\"").append(esc(user.jid())).append("\" to=\"")
					.append(esc(to.jid())).append("\" type=\"chat\"");
			if (body != null) {
				b.append(" msg_delivery=\"").append(esc(hash)).append("\" name=\"").append(esc(user.name))
						.append("\"><body>").append(esc(body.getTextContent())).append("</body>");
				server.history.add(new StubServer.HistoryEntry(user.uid, to.uid, body.getTextContent(),
						System.currentTimeMillis()));
				senders.put(hash, user.uid);
				send("<msg_delivery>" + esc(hash) + "</msg_delivery>");
			} else {
				b.append('>');
				for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						b.append('<').append(((Element) n).getTagName())
								.append(" xmlns=\"http://jabber.org/protocol/chatstates\"/>");
					}
				}
			}
			Session s = online(to.uid);
			if (s != null) {
				s.send(b.append("</message>").toString());
			}
		}

		private void goOffline() {
			if (online) {
				online = false;
				for (String uid : user.friends) {
					Session f = online(uid);
					if (f != null) {
						f.send("<presence from=\"" + esc(user.jid()) + "\" to=\"" + esc(f.user.jid())
								+ "\" type=\"unavailable\"></presence>");
					}
				}
			}
		}
	}

	/** Presence of u as its friend to sees it: show, and the photo's hash when u has one. */
	private static String presenceOf(Users.User u, Users.User to) throws Exception {
		String from = u.jid() + (u.device.length() > 0 ? "/" + u.device : "");
		StringBuilder b = new StringBuilder("<presence from=\"").append(esc(from)).append("\" to=\"")
				.append(esc(to.jid())).append("\"><show>chat</show>");
		if (u.photo != null) {
			b.append("<x xmlns=\"vcard-temp:x:update\"><photo>").append(photoHash(u.photo)).append("</photo></x>");
		}
		return b.append("</presence>").toString();
	}

	private static String vCard(Users.User u) throws IOException {
		StringBuilder b = new StringBuilder("<vCard xmlns=\"vcard-temp\"><FN>").append(esc(u.name)).append("</FN>");
		if (u.photo != null) {
			b.append("<PHOTO><TYPE>image/png</TYPE><BINVAL>")
					.append(Base64.getEncoder().encodeToString(Files.readAllBytes(u.photo.toPath())))
					.append("</BINVAL></PHOTO>");
		}
		return b.append("</vCard>").toString();
	}

	private static String photoHash(File photo) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(photo.toPath()));
		return String.format("%040x", new java.math.BigInteger(1, d));
	}

	static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		return String.format("%032x", new java.math.BigInteger(1, d));
	}

	private static Element child(Element e, String name) {
		org.w3c.dom.NodeList l = e.getElementsByTagName(name);
		return l.getLength() == 0 ? null : (Element) l.item(0);
	}

	private static String attr(String name, String value) {
		return value == null ? "" : " " + name + "=\"" + esc(value) + "\"";
	}

	static String esc(String v) {
		return String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
