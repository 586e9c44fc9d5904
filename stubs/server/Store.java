package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * Part of the stand-in chat server: everything it remembers. Accounts (regular ids from 10001 up,
 * guest ids from -1001 down, so the client's "accountId < 0 = guest" test holds), and per account
 * and messenger service a roster of groups and contacts, offline messages, the logins allowed to
 * see the account's status, and authorisation requests waiting for delivery; plus kept uploads.
 * The whole object is serialised to state.ser in the state folder after every change.
 */
final class Store implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Group 0 always exists; the client never removes it. */
	static final int DEFAULT_GROUP = 0;

	int nextId = 10001;
	int nextGuestId = -1001;
	final Map<Integer, Account> accounts = new TreeMap<Integer, Account>();
	private transient File file;
	private transient boolean dirty;

	static final class Account implements Serializable {
		private static final long serialVersionUID = 1L;
		int id;
		String password;
		String name;
		boolean guest;
		boolean openAuth;
		long created;
		final Roster[] rosters = { new Roster(), new Roster() };
		/** Status chosen with 107 per service (1 online by default); shown only while connected. */
		final byte[] chosenStatus = { 1, 1 };
		final String[] notice = { "", "" };
		final List<Upload> uploads = new ArrayList<Upload>();

		String login() {
			return Integer.toString(id);
		}
	}

	static final class Roster implements Serializable {
		private static final long serialVersionUID = 1L;
		final Map<Integer, String> groups = new LinkedHashMap<Integer, String>();
		final Map<String, Entry> contacts = new LinkedHashMap<String, Entry>();
		final List<Message> offline = new ArrayList<Message>();
		final Set<String> allowed = new HashSet<String>();
		final List<String[]> authRequests = new ArrayList<String[]>();

		Roster() {
			groups.put(DEFAULT_GROUP, "General");
		}

		int newGroupId() {
			int max = 0;
			for (Integer g : groups.keySet()) {
				max = Math.max(max, g);
			}
			return max + 1;
		}
	}

	static final class Entry implements Serializable {
		private static final long serialVersionUID = 1L;
		String nick;
		int group;

		Entry(String nick, int group) {
			this.nick = nick;
			this.group = group;
		}
	}

	static final class Message implements Serializable {
		private static final long serialVersionUID = 1L;
		final String from, text;
		final long time;

		Message(String from, String text, long time) {
			this.from = from;
			this.text = text;
			this.time = time;
		}
	}

	static final class Upload implements Serializable {
		private static final long serialVersionUID = 1L;
		final int clientId;
		final byte[] data;
		final long time;

		Upload(int clientId, byte[] data, long time) {
			this.clientId = clientId;
			this.data = data;
			this.time = time;
		}

		/** Player format for packet 21 (2 amr, 3 mpeg, 4 wav), 0 for a picture, -1 unknown. */
		int format() {
			if (starts("#!AMR")) return 2;
			if (starts("RIFF")) return 4;
			if (starts("ID3") || (data.length > 1 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xE0) == 0xE0)) return 3;
			if (starts("\u0089PNG") || (data.length > 1 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8)) return 0;
			return -1;
		}

		String kind() {
			switch (format()) {
				case 2: return "AMR audio";
				case 3: return "MPEG audio";
				case 4: return "WAV audio";
				case 0: return "picture";
				default: return "file";
			}
		}

		private boolean starts(String magic) {
			if (data.length < magic.length()) return false;
			for (int i = 0; i < magic.length(); i++) {
				if ((data[i] & 0xFF) != magic.charAt(i)) return false;
			}
			return true;
		}
	}

	static Store load(File dir) {
		File f = new File(dir, "state.ser");
		Store store = null;
		if (f.isFile()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
				store = (Store) in.readObject();
			} catch (Exception e) {
				ChatServer.log("state " + f + " unreadable (" + e + "), starting empty");
			}
		}
		if (store == null) {
			store = new Store();
		}
		dir.mkdirs();
		store.file = f;
		return store;
	}

	void changed() {
		dirty = true;
	}

	void saveIfChanged() {
		if (!dirty) return;
		dirty = false;
		File tmp = new File(file.getPath() + ".tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
			out.writeObject(this);
		} catch (IOException e) {
			ChatServer.log("cannot save state: " + e);
			return;
		}
		file.delete();
		tmp.renameTo(file);
	}

	Account find(String login) {
		try {
			return accounts.get(Integer.valueOf(login.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	Account register(String name, String password) {
		Account a = new Account();
		a.id = nextId++;
		a.name = name;
		a.password = password;
		a.created = System.currentTimeMillis();
		accounts.put(a.id, a);
		changed();
		return a;
	}

	/** A guest's name is also its password: the client keeps it (Options 25) and sends it back. */
	Account newGuest() {
		Account a = new Account();
		a.id = nextGuestId--;
		a.guest = true;
		a.name = "Guest" + (10000 + new Random().nextInt(90000));
		a.password = a.name;
		a.created = System.currentTimeMillis();
		accounts.put(a.id, a);
		changed();
		return a;
	}
}
