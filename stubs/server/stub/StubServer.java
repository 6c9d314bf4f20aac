/*
 * The stub server: a small working replacement of the mChat chat server (ChatServer) and of the
 * HTTP services whose addresses the app names (MediaService: media, short links, update file,
 * URL shortener; FacebookService: Facebook's graph and FQL, reached through the Facebook
 * stand-in). It runs in-process on free ports of this machine, for tests and the start.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {

	/** One chat message the chat server routed; the Facebook history query reads these. */
	public static class HistoryEntry {
		public final String fromUid;
		public final String toUid;
		public final String body;
		/** Milliseconds. */
		public final long time;

		public HistoryEntry(String fromUid, String toUid, String body, long time) {
			this.fromUid = fromUid;
			this.toUid = toUid;
			this.body = body;
			this.time = time;
		}
	}

	public final Users users;
	public final List<HistoryEntry> history = Collections.synchronizedList(new ArrayList<HistoryEntry>());
	public final ChatServer chat;
	private final HttpServer http;
	private final Map<String, HttpHandler> byHost = new ConcurrentHashMap<String, HttpHandler>();
	private final Map<String, HttpHandler> byPath = new ConcurrentHashMap<String, HttpHandler>();

	public StubServer(File usersFile) throws IOException {
		users = new Users(usersFile);
		chat = new ChatServer(this);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				dispatch(exchange);
			}
		});
		MediaService.register(this);
		FacebookService.register(this);
	}

	/** Starts both sides on free loopback ports. */
	public StubServer start() throws IOException {
		chat.start();
		http.start();
		return this;
	}

	public void stop() {
		chat.stop();
		http.stop(0);
	}

	public int chatPort() {
		return chat.getPort();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	/** Base address of the HTTP side on this machine, with a trailing slash. */
	public String httpBase() {
		return "http://127.0.0.1:" + httpPort() + "/";
	}

	/**
	 * Points the JVM's http:// traffic (every http:// address the app names) at the HTTP side.
	 */
	public void useAsHttpProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(httpPort()));
	}

	/** Serves requests for a host name reached through the proxy, such as media.example. */
	public void handleHost(String host, HttpHandler handler) {
		byHost.put(host, handler);
	}

	/** Serves requests made to this server's own address under a path prefix, such as /graph/. */
	public void handlePath(String prefix, HttpHandler handler) {
		byPath.put(prefix, handler);
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestURI().getHost();
			if (host == null) {
				host = exchange.getRequestHeaders().getFirst("Host");
			}
			if (host != null && host.indexOf(':') > 0) {
				host = host.substring(0, host.indexOf(':'));
			}
			HttpHandler handler = host == null ? null : byHost.get(host);
			if (handler == null) {
				String path = exchange.getRequestURI().getPath();
				for (Map.Entry<String, HttpHandler> e : byPath.entrySet()) {
					if (path.startsWith(e.getKey())) {
						handler = e.getValue();
					}
				}
			}
			if (handler == null) {
				send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
			} else {
				handler.handle(exchange);
			}
		} finally {
			exchange.close();
		}
	}

	/** Writes a whole response; a HEAD request gets the headers alone. */
	public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
