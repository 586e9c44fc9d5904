package server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in chat server: one client connection. Reads the client's frames (short type,
 * int length, payload), handles each packet under the store lock and answers with frames of the
 * same shape. Packet layouts follow the client code.
 */
final class Session implements Runnable {
	private static final int INTERVAL_MS = 30000, DELAY_MS = 1500;
	/** Reason for a failed IM log-in (101); with both words the client forgets the stored password. */
	private static final String WRONG_LOGIN = "\u041d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 \u043b\u043e\u0433\u0438\u043d \u0438\u043b\u0438 \u043f\u0430\u0440\u043e\u043b\u044c";

	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;
	private final int no;
	private final Store store = ChatServer.store;
	/** The account logged in with 77. */
	Store.Account account;
	/** Per messenger service: the account using it (101, or the 77 account for service 0). */
	final Store.Account[] im = new Store.Account[2];
	/** Per service: the client holds the contact list (it asked for 103), so 151/152/105... reach it. */
	final boolean[] hasRoster = new boolean[2];
	private int resourceOffset;
	private int radioGroup;

	Session(Socket socket, int no) throws IOException {
		this.socket = socket;
		this.no = no;
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
	}

	private void log(String line) {
		ChatServer.log("#" + no + (account != null ? " [" + account.id + "]" : "") + " " + line);
	}

	public void run() {
		log("connected from " + socket.getRemoteSocketAddress());
		try {
			while (true) {
				int type = in.readShort();
				int length = in.readInt();
				if (length < 0 || length > (16 << 20)) throw new IOException("bad length " + length);
				byte[] payload = new byte[length];
				in.readFully(payload);
				synchronized (store) {
					log("<- " + type + " (" + length + " bytes)");
					try {
						handle(type, new DataInputStream(new ByteArrayInputStream(payload)));
					} catch (EOFException e) {
						log("   packet " + type + " is shorter than expected");
					} catch (RuntimeException e) {
						log("   packet " + type + " failed: " + e);
						e.printStackTrace(System.out);
					}
					store.saveIfChanged();
				}
			}
		} catch (EOFException e) {
			log("closed by the client");
		} catch (IOException e) {
			log("connection lost: " + e);
		} finally {
			synchronized (store) {
				ChatServer.sessions.remove(this);
				leaveMessenger();
				store.saveIfChanged();
			}
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	void send(int type, byte[] payload) {
		synchronized (out) {
			try {
				out.writeShort(type);
				out.writeInt(payload.length);
				out.write(payload);
				out.flush();
			} catch (IOException e) {
				log("cannot send " + type + ": " + e);
				return;
			}
		}
		log("-> " + type + " (" + payload.length + " bytes)");
	}

	private void handle(int type, DataInputStream d) throws IOException {
		switch (type) {
			case 401: resources(d); return;
			case 77: login(d); return;
			case 78: deviceReport(d); return;
			case 400: images(d); return;
			case 5502: upload(d); return;
			case 703: {
				int report = d.readInt();
				long free = d.readLong();
				log("   memory report " + report + ": " + free + " bytes free");
				send(71, new byte[0]);
				send(2, new Out().u("Free memory").u("Your phone reports " + free + " bytes free (report " + report + ").").done());
				return;
			}
			case 5501:
				log("   echo " + d.readInt() + " " + d.readInt() + " " + d.readInt() + " " + d.readByte() + " " + d.readInt() + " " + d.readInt());
				send(71, new byte[0]);
				return;
			case 69: {
				byte invite = d.readByte();
				log("   " + (invite == 1 ? "SMS invitation" : "SMS") + " sent to " + d.readUTF());
				return;
			}
			case 5802: {
				// the stand-in server keeps no page at any address: the phone opens it itself
				send(1001, new Out().u(d.readUTF()).b(0).done());
				return;
			}
			case Pages.REGISTER:
				send(66, Pages.register(null, ""));
				return;
			case Pages.REGISTER_SAVE: register(d); return;
			case Pages.FORGOT:
				send(66, Pages.forgot(null));
				return;
			case Pages.FORGOT_SAVE: forgot(d); return;
			case 101: case 103: case 104: case 105: case 106: case 107: case 108: case 109: case 110: case 111: case 112:
			case 116: case 119: case 15311:
				messenger(type, d);
				return;
			default:
				break;
		}
		if (account == null) {
			send(66, new Pages.Page("Not logged in").add(Pages.text(0, "Log in first."))
					.add(Pages.link(0, "Log-in page", Pages.local(79))).build());
			return;
		}
		switch (type) {
			case Pages.HOME: send(66, Pages.home(store, account)); return;
			case Pages.STATS: send(67, Pages.stats(store, account)); return;
			case Pages.CONTACTS: send(66, Pages.contacts(store, account, nextRadioGroup(), null)); return;
			case Pages.FILES:
				// a camera list row (6201 {1, int i}) offers picture i: ask for it with 7, as ASK_CAPTURE does
				if (d.available() >= 6 && d.readShort() == 1) {
					send(71, new byte[0]);
					send(7, new Out().i(resourceOffset + d.readInt()).done());
					return;
				}
				send(66, Pages.files(account));
				return;
			case Pages.DIAL:
				// the link sends int 0 alone; the form adds the typed number
				if (d.available() > 4) {
					d.readInt();
					send(71, new byte[0]);
					send(3, new Out().u(d.readUTF()).done());
					return;
				}
				send(66, Pages.dial());
				return;
			case Pages.PROFILE_SAVE: saveProfile(d); return;
			case Pages.ADD_CONTACT: case Pages.ADD_GROUP: contactForm(type, d); return;
			case Pages.WHO_MENU: whoMenu(d.readInt()); return;
			case Pages.NOTICE: notice(); return;
			case Pages.ASK_CAPTURE:
				// 71 ends the waiting state in case the phone has no capture to send
				send(71, new byte[0]);
				send(7, new Out().i(resourceOffset).done());
				return;
			case Pages.PLAY: play(d.readInt()); return;
			default:
				log("   no handler for packet " + type);
				send(71, new byte[0]);
		}
	}

	private int nextRadioGroup() {
		radioGroup = radioGroup % 100 + 1;
		return radioGroup;
	}

	private void popup(String title, String text, String icon, String picture, int closeKey, byte[] action) {
		send(4, new Out().u(title).u(text).u(icon).u(picture).b(closeKey).blob(action).done());
	}

	// ---- start-up and account ----

	private void resources(DataInputStream d) throws IOException {
		log("   bundle for client " + d.readInt() + ", screen " + d.readInt() + "x" + d.readInt());
		int n = d.readShort();
		Out o = new Out().s(n);
		for (int i = 0; i < n; i++) {
			String name = d.readUTF();
			File f = new File(ChatServer.bundleDir, name);
			byte[] bytes;
			if (!name.contains("..") && f.isFile()) {
				bytes = Files.readAllBytes(f.toPath());
			} else {
				log("   missing " + name + " in the bundle folder, drawing one");
				bytes = Images.png(name, 16, 16);
			}
			o.i(name.hashCode()).blob(bytes);
		}
		send(401, o.done());
	}

	private void login(DataInputStream d) throws IOException {
		int id = d.readInt();
		String password = d.readUTF();
		d.readByte();
		d.readByte();
		short version = d.readShort();
		int ref = d.readInt();
		int sessionId = d.readInt();
		log("   log-in id " + id + ", client " + version + ", ref " + ref + ", session " + sessionId);
		Store.Account a = store.accounts.get(id);
		boolean guest = id < 0 || (id == 0 && password.length() == 0);
		if (guest) {
			if (a == null || !a.guest || !a.password.equals(password)) a = store.newGuest();
		} else if (a == null || a.guest) {
			send(77, new Out().b(0).u("There is no account with id " + id + ".").done());
			return;
		} else if (!a.password.equals(password)) {
			send(77, new Out().b(0).u("Wrong password for id " + id + ".").done());
			return;
		}
		if (account != a) leaveMessenger();
		account = a;
		log("   logged in as " + a.name + (guest ? " (guest)" : ""));
		Out reply = new Out().b(1).u("Welcome, " + a.name + "!").i(INTERVAL_MS).i(DELAY_MS);
		if (guest) reply.i(a.id).u(a.name);
		send(77, reply.done());
		send(66, Pages.home(store, a));
	}

	private void deviceReport(DataInputStream d) throws IOException {
		if (d.readByte() != 0) {
			log("   extended device report");
		} else {
			resourceOffset = d.readInt();
			log("   device: resource offset " + resourceOffset + ", client " + d.readInt() + ", memory " + d.readLong()
					+ "/" + d.readLong() + ", " + d.readInt() + ", cell " + d.readInt() + " " + d.readInt() + " "
					+ d.readInt() + " " + d.readInt());
		}
		send(100, new byte[] { (byte) (account != null ? 1 : 0) });
	}

	private void register(DataInputStream d) throws IOException {
		d.readInt();
		String name = d.readUTF().trim();
		String password = d.readUTF();
		String again = d.readUTF();
		boolean accepted = d.readBoolean();
		String error = null;
		if (name.length() == 0) error = "Enter a name.";
		else if (password.length() == 0 || password.length() > 8) error = "Enter a password of 1 to 8 characters.";
		else if (!password.equals(again)) error = "The passwords differ.";
		else if (!accepted) error = "Accept the rules to register.";
		if (error != null) {
			send(66, Pages.register(error, name));
			return;
		}
		Store.Account a = store.register(name, password);
		log("   registered " + a.id + " " + name);
		send(66, Pages.registered(a));
	}

	private void forgot(DataInputStream d) throws IOException {
		d.readInt();
		Store.Account a = store.find(d.readUTF());
		String name = d.readUTF().trim();
		if (a == null || a.guest || !a.name.equalsIgnoreCase(name)) {
			send(66, Pages.forgot("No account has that id and name."));
			return;
		}
		send(66, Pages.reminded(a));
	}

	// ---- pages' own actions ----

	private void saveProfile(DataInputStream d) throws IOException {
		d.readInt();
		String nick = d.readUTF().trim();
		boolean open = d.readBoolean();
		byte status = Pages.statusName(2).equals(d.readUTF()) ? (byte) 2 : (byte) 1;
		Store.Account a = account;
		if (status != a.chosenStatus[0]) {
			a.chosenStatus[0] = status;
			ChatServer.notifyPresence(a, 0);
		}
		if (nick.length() > 0 && !nick.equals(a.name)) {
			String old = a.name;
			a.name = nick;
			for (int svc = 0; svc < 2; svc++) {
				for (Store.Account owner : store.accounts.values()) {
					Store.Entry e = owner.rosters[svc].contacts.get(a.login());
					if (e == null || !e.nick.equals(old)) continue;
					e.nick = nick;
					for (Session s : ChatServer.listening(owner, svc)) {
						s.send(117, new Out().b(svc).u(a.login()).u(nick).done());
					}
				}
			}
		}
		if (open != a.openAuth) {
			a.openAuth = open;
			ChatServer.notifyPresence(a, 0);
			ChatServer.notifyPresence(a, 1);
		}
		store.changed();
		send(67, Pages.welcome(a));
	}

	private void contactForm(int type, DataInputStream d) throws IOException {
		d.readInt();
		String login = d.readUTF().trim();
		int groupIndex = d.readByte();
		String groupName = d.readUTF().trim();
		Store.Roster r = account.rosters[0];
		String note;
		if (type == Pages.ADD_CONTACT) {
			List<Integer> ids = new ArrayList<Integer>(r.groups.keySet());
			int group = groupIndex >= 0 && groupIndex < ids.size() ? ids.get(groupIndex) : Store.DEFAULT_GROUP;
			String error = addContact(account, 0, group, login);
			note = error != null ? error : "Added " + login + " to " + r.groups.get(group) + ".";
		} else if (groupName.length() == 0) {
			note = "Give the new group a name.";
		} else {
			addGroup(account, 0, groupName);
			note = "Group " + groupName + " created.";
		}
		send(66, Pages.contacts(store, account, nextRadioGroup(), note));
	}

	/** Creates a group in the owner's list of a service and tells the owner's clients (110). */
	private void addGroup(Store.Account owner, int svc, String name) {
		Store.Roster r = owner.rosters[svc];
		int id = r.newGroupId();
		r.groups.put(id, name);
		store.changed();
		toOwner(owner, svc, 110, new Out().b(svc).u("").i(id).u(name).done());
	}

	private void whoMenu(int anchor) {
		Pages.Menu online = new Pages.Menu();
		List<Store.Account> seen = new ArrayList<Store.Account>();
		for (Session s : ChatServer.sessions) {
			if (s.account != null && s.account != account && !seen.contains(s.account)) {
				seen.add(s.account);
				online.row(s.account.name + " (" + s.account.id + ")", Pages.local(160, s.account.id));
			}
		}
		if (seen.isEmpty()) online.row("Nobody else is online", null);
		Pages.Menu root = new Pages.Menu().sub("Online users", online)
				.row("Refresh statistics", Pages.send(Pages.STATS)).row("My contact list", Pages.send(Pages.CONTACTS));
		send(68, new Out().i(anchor).raw(root.build()).done());
	}

	private void notice() {
		StringBuilder text = new StringBuilder();
		text.append(ChatServer.onlineCount()).append(" of ").append(store.accounts.size()).append(" accounts are online.\n");
		int waiting = account.rosters[0].offline.size() + account.rosters[1].offline.size();
		text.append("Messages waiting for you: ").append(waiting).append(". Files kept: ").append(account.uploads.size());
		text.append(".\n\n0 closes this notice, any other key opens your contact list.");
		popup("Server notice", text.toString(), "srv/notice.png?w=16&h=16", "srv/notice-picture.png?w=120&h=60", 0,
				Pages.send(Pages.CONTACTS));
	}

	private void play(int index) {
		List<Store.Upload> kept = account.uploads;
		Store.Upload u = null;
		if (index < 0) {
			for (int i = kept.size() - 1; i >= 0 && u == null; i--) {
				if (kept.get(i).format() > 0) u = kept.get(i);
			}
		} else if (index < kept.size() && kept.get(index).format() > 0) {
			u = kept.get(index);
		}
		if (u == null) {
			popup("Nothing to play", "No recording is kept for you yet. Record one in the voice recorder and send it.",
					"srv/notice.png?w=16&h=16", "", -1, null);
			return;
		}
		send(21, new Out().s(u.format()).i(u.data.length).raw(u.data).done());
	}

	private void images(DataInputStream d) throws IOException {
		int n = d.readShort();
		Out o = new Out().s(n);
		for (int i = 0; i < n; i++) {
			String url = d.readUTF();
			int w = 0, h = 0;
			if (d.readByte() == 1) {
				w = d.readInt();
				h = d.readInt();
			}
			byte[] bytes = keptPicture(url);
			if (bytes == null) {
				bytes = Images.png(url, w > 0 ? w : Images.param(url, "w", 32), h > 0 ? h : Images.param(url, "h", 32));
			}
			o.i(url.hashCode()).blob(bytes);
		}
		send(400, o.done());
	}

	/** "upload/ACCOUNT/INDEX" names a kept picture. */
	private Store.Upload keptUpload(String url) {
		String[] parts = url.split("/");
		if (parts.length != 3 || !parts[0].equals("upload")) return null;
		Store.Account a = store.find(parts[1]);
		try {
			int i = Integer.parseInt(parts[2]);
			return a != null && i >= 0 && i < a.uploads.size() ? a.uploads.get(i) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private byte[] keptPicture(String url) {
		Store.Upload u = keptUpload(url);
		return u != null && u.format() == 0 ? u.data : null;
	}

	private void upload(DataInputStream d) throws IOException {
		int id = d.readInt();
		byte[] data = new byte[d.readInt()];
		d.readFully(data);
		if (account == null) {
			log("   upload without a log-in dropped");
			send(71, new byte[0]);
			return;
		}
		Store.Upload u = new Store.Upload(id, data, System.currentTimeMillis());
		account.uploads.add(u);
		store.changed();
		log("   kept upload " + id + ": " + u.kind() + ", " + data.length + " bytes");
		send(70, new Out().s(5502).b(0).done());
	}

	// ---- messenger ----

	/** The account a messenger packet of svc acts for: the IM log-in, or for service 0 the 77 account. */
	private Store.Account me(int svc) {
		if (svc < 0 || svc > 1) return null;
		if (im[svc] == null && svc == 0) im[0] = account;
		return im[svc];
	}

	private void messenger(int type, DataInputStream d) throws IOException {
		if (type == 116 || type == 15311) {
			if (type == 116) {
				String login = d.readUTF();
				d.readUTF();
				int svc = d.readInt();
				String reason = d.readUTF();
				askAuthorisation(svc, login, reason);
			} else {
				d.readInt();
				d.readByte();
				int svc = d.readInt();
				userInfo(svc, d.readUTF());
			}
			return;
		}
		int svc = d.readByte();
		if (svc < 0 || svc > 1) {
			log("   unknown service " + svc);
			return;
		}
		if (type == 101) {
			String login = d.readUTF();
			String password = d.readUTF();
			Store.Account a = store.find(login);
			if (a == null || !a.password.equals(password)) {
				send(101, new Out().b(svc).u(WRONG_LOGIN).done());
				return;
			}
			if (im[svc] != a) leaveService(svc);
			im[svc] = a;
			send(101, new Out().b(svc).u("").done());
			// the client counts a service other than 0 offline (and sends nothing) until told its status
			send(107, new Out().b(svc).b(a.chosenStatus[svc]).done());
			if (svc == 0) openRoster(0); // the client asks for the list itself only for other services
			return;
		}
		Store.Account a = me(svc);
		if (a == null) {
			log("   no log-in for service " + svc);
			if (type != 107 && type != 119) {
				send(type, new Out().b(svc).u("Log in to " + (svc == 0 ? "the messenger" : "this service") + " first.").done());
			}
			return;
		}
		Store.Roster r = a.rosters[svc];
		switch (type) {
			case 103:
				openRoster(svc);
				return;
			case 104: {
				String to = d.readUTF();
				String text = d.readUTF();
				Store.Account target = store.find(to);
				if (target == null) {
					send(104, new Out().b(svc).u("There is no user " + to + ".").done());
					return;
				}
				long now = System.currentTimeMillis();
				List<Session> there = ChatServer.listening(target, svc);
				for (Session s : there) {
					s.send(151, new Out().b(svc).s(0).s(1).u(a.login()).u(text).l(now).done());
				}
				if (there.isEmpty()) {
					target.rosters[svc].offline.add(new Store.Message(a.login(), text, now));
					store.changed();
					log("   kept for " + to + " until the next contact list");
				}
				send(104, new Out().b(svc).u("").u(to).done());
				return;
			}
			case 105: {
				int group = d.readInt();
				String login = d.readUTF();
				String error = addContact(a, svc, group, login);
				if (error != null) send(105, new Out().b(svc).u(error).done());
				return;
			}
			case 106: {
				String login = d.readUTF();
				r.contacts.remove(login);
				store.changed();
				toOwner(a, svc, 106, new Out().b(svc).u("").u(login).done());
				return;
			}
			case 107: {
				byte status = d.readByte();
				String notice = d.available() > 0 ? d.readUTF() : "";
				a.chosenStatus[svc] = status;
				a.notice[svc] = notice;
				store.changed();
				send(107, new Out().b(svc).b(status).done());
				ChatServer.notifyPresence(a, svc);
				return;
			}
			case 108: {
				String login = d.readUTF();
				int group = d.readInt();
				Store.Entry e = r.contacts.get(login);
				if (e == null || !r.groups.containsKey(group)) {
					send(108, new Out().b(svc).u(e == null ? login + " is not in your list." : "There is no such group.").done());
					return;
				}
				e.group = group;
				store.changed();
				toOwner(a, svc, 108, new Out().b(svc).u("").u(login).i(group).done());
				return;
			}
			case 109: {
				String login = d.readUTF();
				String nick = d.readUTF();
				Store.Entry e = r.contacts.get(login);
				if (e == null) {
					send(109, new Out().b(svc).u(login + " is not in your list.").done());
					return;
				}
				e.nick = nick;
				store.changed();
				toOwner(a, svc, 109, new Out().b(svc).u("").u(login).u(nick).done());
				return;
			}
			case 110: {
				String name = d.readUTF().trim();
				if (name.length() == 0) send(110, new Out().b(svc).u("Give the new group a name.").done());
				else addGroup(a, svc, name);
				return;
			}
			case 111: {
				int group = d.readInt();
				int moveTo = d.readInt();
				if (!r.groups.containsKey(group)) {
					send(111, new Out().b(svc).u("There is no such group.").done());
					return;
				}
				boolean move = moveTo >= 0 && moveTo != group && r.groups.containsKey(moveTo);
				for (Iterator<Store.Entry> it = r.contacts.values().iterator(); it.hasNext();) {
					Store.Entry e = it.next();
					if (e.group != group) continue;
					if (move) e.group = moveTo;
					else it.remove();
				}
				if (group != Store.DEFAULT_GROUP) r.groups.remove(group);
				store.changed();
				toOwner(a, svc, 111, new Out().b(svc).u("").i(group).i(move ? moveTo : -1).done());
				return;
			}
			case 112: {
				int group = d.readInt();
				String name = d.readUTF();
				if (!r.groups.containsKey(group)) {
					send(112, new Out().b(svc).u("There is no such group.").done());
					return;
				}
				r.groups.put(group, name);
				store.changed();
				toOwner(a, svc, 112, new Out().b(svc).u("").i(group).u(name).done());
				return;
			}
			case 119: {
				String requester = d.readUTF();
				if (d.readByte() == 1) {
					r.allowed.add(requester);
					store.changed();
					log("   " + a.login() + " lets " + requester + " see the status");
					ChatServer.notifyPresence(a, svc);
				}
				return;
			}
			default:
				return;
		}
	}

	/** Sends the contact list with the offline messages, then waiting authorisation requests. */
	private void openRoster(int svc) {
		Store.Account a = im[svc];
		Store.Roster r = a.rosters[svc];
		boolean wasOnline = !ChatServer.listening(a, svc).isEmpty();
		hasRoster[svc] = true;
		Out o = new Out().b(svc).u("").s(r.groups.size());
		for (Map.Entry<Integer, String> g : r.groups.entrySet()) {
			o.i(g.getKey()).u(g.getValue());
		}
		o.s(r.contacts.size());
		for (Map.Entry<String, Store.Entry> c : r.contacts.entrySet()) {
			int status = ChatServer.visibleStatus(a.login(), store.find(c.getKey()), svc);
			o.u(c.getKey()).u(c.getValue().nick).b(status).i(c.getValue().group);
		}
		o.s(r.offline.size());
		for (Store.Message m : r.offline) {
			o.u(m.from).u(m.text).l(m.time);
		}
		r.offline.clear();
		store.changed();
		send(103, o.done());
		if (!wasOnline) ChatServer.notifyPresence(a, svc);
		for (String[] request : r.authRequests) {
			send(119, new Out().b(svc).u(request[0]).u(request[1]).done());
		}
		r.authRequests.clear();
	}

	/** Adds login to owner's list (or moves it to group); the 105 goes to every open list of owner. */
	private String addContact(Store.Account owner, int svc, int group, String login) {
		Store.Account t = store.find(login);
		if (t == null) return "There is no user " + login + ".";
		if (t == owner) return "That is your own id.";
		Store.Roster r = owner.rosters[svc];
		if (!r.groups.containsKey(group)) group = Store.DEFAULT_GROUP;
		Store.Entry e = r.contacts.get(t.login());
		if (e == null) r.contacts.put(t.login(), e = new Store.Entry(t.name, group));
		else e.group = group;
		store.changed();
		toOwner(owner, svc, 105, new Out().b(svc).u("").i(group).u(t.login()).u(e.nick)
				.b(ChatServer.visibleStatus(owner.login(), t, svc)).done());
		return null;
	}

	private void toOwner(Store.Account owner, int svc, int type, byte[] payload) {
		for (Session s : ChatServer.listening(owner, svc)) {
			s.send(type, payload);
		}
	}

	private void askAuthorisation(int svc, String login, String reason) {
		Store.Account a = me(svc == 1 ? 1 : 0);
		Store.Account target = store.find(login);
		if (a == null || target == null) {
			log("   authorisation request to " + login + " dropped");
			return;
		}
		String[] request = { a.login(), a.name + " (" + a.login() + ") asks to see your status." };
		List<Session> there = ChatServer.listening(target, svc);
		for (Session s : there) {
			s.send(119, new Out().b(svc).u(request[0]).u(request[1]).done());
		}
		if (there.isEmpty()) {
			target.rosters[svc].authRequests.add(request);
			store.changed();
		}
		log("   " + a.login() + " asks " + login + " for authorisation (" + reason + ")");
	}

	private void userInfo(int svc, String login) {
		Store.Account t = store.find(login);
		String text;
		if (t == null) {
			text = "There is no user " + login + ".";
		} else {
			int lists = 0;
			for (Store.Account o : store.accounts.values()) {
				if (o.rosters[svc == 1 ? 1 : 0].contacts.containsKey(t.login())) lists++;
			}
			Store.Account viewer = me(svc == 1 ? 1 : 0);
			int status = ChatServer.visibleStatus(viewer != null ? viewer.login() : "", t, svc == 1 ? 1 : 0);
			text = "Id: " + t.id + "\nName: " + t.name + (t.guest ? " (guest)" : "") + "\nStatus: " + Pages.statusName(status)
					+ (t.notice[svc == 1 ? 1 : 0].length() > 0 ? " - " + t.notice[svc == 1 ? 1 : 0] : "")
					+ "\nRegistered: " + Pages.when(t.created) + "\nIn " + lists + " contact lists";
		}
		popup("User info", text, "srv/user.png?w=16&h=16", "", -1, null);
	}

	private void leaveService(int svc) {
		Store.Account a = im[svc];
		boolean had = hasRoster[svc];
		hasRoster[svc] = false;
		im[svc] = null;
		if (a != null && had && ChatServer.listening(a, svc).isEmpty()) ChatServer.notifyPresence(a, svc);
	}

	private void leaveMessenger() {
		leaveService(0);
		leaveService(1);
	}
}
