/*
 * Part of the stub server (a small working replacement of the mChat chat server and of the HTTP
 * services the app names, for tests and the start): the users and the shared secret it reads
 * from its settings file, stubs/users.properties.
 */
package stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Users {

	public static class User {
		public String uid;
		public String name;
		public String token;
		/** Image file or null. */
		public File photo;
		public String device = "";
		public List<String> friends = new ArrayList<String>();
		/** Facebook status; me/feed sets it. */
		public volatile String status = "";

		public String jid() {
			return "-" + uid + "@chat.facebook.com";
		}
	}

	public final String secret;
	private final Map<String, User> byUid = new LinkedHashMap<String, User>();

	public Users(File file) throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			p.load(new java.io.InputStreamReader(in, "UTF-8"));
		} finally {
			in.close();
		}
		secret = p.getProperty("secret", "");
		for (String uid : list(p.getProperty("users"))) {
			User u = new User();
			u.uid = uid;
			u.name = p.getProperty("user." + uid + ".name", uid);
			u.token = p.getProperty("user." + uid + ".token");
			String photo = p.getProperty("user." + uid + ".photo");
			if (photo != null) {
				u.photo = new File(file.getParentFile(), photo);
			}
			u.device = p.getProperty("user." + uid + ".device", "");
			u.friends = list(p.getProperty("user." + uid + ".friends"));
			u.status = p.getProperty("user." + uid + ".status", "");
			byUid.put(uid, u);
		}
	}

	private static List<String> list(String value) {
		List<String> result = new ArrayList<String>();
		if (value != null) {
			for (String s : value.split(",")) {
				if (s.trim().length() > 0) {
					result.add(s.trim());
				}
			}
		}
		return result;
	}

	public User byUid(String uid) {
		return byUid.get(uid);
	}

	/** The user of a jid such as -1001@chat.facebook.com (a resource after '/' is ignored). */
	public User byJid(String jid) {
		if (jid == null) {
			return null;
		}
		int at = jid.indexOf('@');
		String uid = at > 0 ? jid.substring(0, at) : jid;
		return byUid.get(uid.startsWith("-") ? uid.substring(1) : uid);
	}

	public User byToken(String token) {
		for (User u : byUid.values()) {
			if (u.token != null && u.token.equals(token)) {
				return u;
			}
		}
		return null;
	}

	public List<User> all() {
		return new ArrayList<User>(byUid.values());
	}
}
