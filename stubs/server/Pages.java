package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in chat server: builds the pages (packet 66), single elements (67) and menu
 * trees (68, page menu) from the server's state, in the tagged stream Page.load and the widgets'
 * load() read, and the action byte arrays of menu rows and links. Element types used:
 * 2 text, 3 link, 4 input, 5 drop-down choice, 6 check/radio, 7 image, 8 button, 10 rule, 20 tile,
 * 21 overlay list.
 */
final class Pages {
	/* packets of the server's own actions (the client sends whatever type an action names) */
	static final int HOME = 6600, PROFILE_SAVE = 6602, ADD_CONTACT = 6603, ADD_GROUP = 6604, CONTACTS = 6605, DIAL = 6606;
	static final int STATS = 6701, ASK_CAPTURE = 6702, PLAY = 6703, WHO_MENU = 6801, NOTICE = 6401, FILES = 6201;
	static final int REGISTER = 1701, REGISTER_SAVE = 1702, FORGOT = 1713, FORGOT_SAVE = 1714;

	/* widget ids on the home page */
	static final int ID_WELCOME = 100, ID_STATS = 101, ID_WHO = 102;

	/* javax.microedition.lcdui.TextField constraints */
	static final int ANY = 0, NUMERIC = 2, PHONE = 3, PASSWORD = 0x10000;

	private Pages() {
	}

	// ---- actions ----

	/** Local command: {1, cmd, int 0 (skipped by the handlers), args as ints}. */
	static byte[] local(int cmd, int... args) {
		Out o = new Out().b(1).s(cmd).i(0);
		for (int i = 0; i < args.length; i++) o.i(args[i]);
		return o.done();
	}

	/** Packet sent to the server as it is: {0, type, body}. */
	static byte[] send(int type, byte[] body) {
		return new Out().b(0).s(type).raw(body).done();
	}

	static byte[] send(int type) {
		return send(type, new Out().i(0).done());
	}

	/** Form submit (local 98): the client sends type + body + save() of the focused widget's container. */
	static byte[] form(int type, byte[] body) {
		return new Out().b(1).s(98).i(6 + body.length).s(type).i(0).raw(body).done();
	}

	// ---- elements ----

	static byte[] text(int id, String text) {
		return new Out().b(2).tu(0x42, text).ti(0x3F, id).b(0).done();
	}

	static byte[] bold(String text) {
		return new Out().b(2).tu(0x42, text).tb(0x13, 1).b(0).done();
	}

	static byte[] link(int id, String text, byte[] action) {
		return new Out().b(3).tu(0x42, text).tblob(0x56, action).ti(0x3F, id).b(0).done();
	}

	static byte[] input(int id, String placeholder, String value, int constraints, int max) {
		return new Out().b(4).tu(0x4D, placeholder).tu(0x42, value).ti(0x3F, id).ti(0x33, constraints).ts(0x24, max).b(0).done();
	}

	/** Drop-down choice (SelectItem): a form gets the chosen option as UTF ("" for none). */
	static byte[] select(int id, String title, String chosen, String... options) {
		Out o = new Out().b(5).ti(0x3F, id).tu(0x43, title).tu(0x42, chosen).b(0x61).i(options.length);
		for (int i = 0; i < options.length; i++) o.u(options[i]);
		return o.b(0).done();
	}

	/** Push button (CommandItem) carrying an action; a form gets nothing from it. */
	static byte[] button(String caption, byte[] action) {
		return new Out().b(8).tu(0x42, caption).tblob(0x56, action).b(0).done();
	}

	/** Check box when group < 0, else a radio button of that group. */
	static byte[] check(int id, String caption, boolean checked, int group) {
		return new Out().b(6).tu(0x42, caption).tb(0x13, checked ? 1 : 0).tb(0x14, group).ti(0x3F, id).b(0).done();
	}

	static byte[] image(int id, String key, String hint, byte[] action) {
		Out o = new Out().b(7).tb(0x12, 1).tu(0x44, key).tu(0x4D, hint);
		if (action != null) o.tblob(0x53, action);
		return o.ti(0x3F, id).b(0).done();
	}

	/** A 1 px rule across the parent (width % 100), or an invisible gap when color is -2. */
	static byte[] rule(int height, int color) {
		return new Out().b(10).ti(0x33, 100).ti(0x32, height).ti(0x35, color).b(0).done();
	}

	// ---- page and menu containers ----

	static final class Page {
		private final String title;
		private final List<byte[]> items = new ArrayList<byte[]>();
		private boolean replaceable, traced;
		private Menu menu;

		Page(String title) {
			this.title = title;
		}

		Page add(byte[] element) {
			items.add(element);
			return this;
		}

		/** Tag 0x13 0: the next page replaces this one (forms answered by a fresh page). */
		Page replaceable() {
			replaceable = true;
			return this;
		}

		/** Tag 0x14 1: the client keeps the page as its offline book (local 51 shows it again). */
		Page traced() {
			traced = true;
			return this;
		}

		Page menu(Menu m) {
			menu = m;
			return this;
		}

		byte[] build() {
			Out o = new Out().tu(0x41, title);
			if (replaceable) o.tb(0x13, 0);
			if (traced) o.tb(0x14, 1);
			if (menu != null) o.b(0xA7).raw(menu.build());
			o.b(0x86).s(items.size());
			for (byte[] e : items) o.raw(e);
			return o.b(0).done();
		}
	}

	static final class Menu {
		private final List<String> titles = new ArrayList<String>();
		private final List<byte[]> actions = new ArrayList<byte[]>();
		private final List<Menu> subs = new ArrayList<Menu>();

		Menu row(String title, byte[] action) {
			titles.add(title);
			actions.add(action);
			subs.add(null);
			return this;
		}

		Menu sub(String title, Menu sub) {
			titles.add(title);
			actions.add(null);
			subs.add(sub);
			return this;
		}

		byte[] build() {
			Out o = new Out().s(titles.size());
			for (int i = 0; i < titles.size(); i++) {
				o.u(titles.get(i)).blob(actions.get(i));
				if (subs.get(i) == null) o.s(0);
				else o.raw(subs.get(i).build());
			}
			return o.done();
		}

		/** The overlay list (type 21, long press of LEFT): a tile per row, captioned with its title. */
		byte[] overlay() {
			Out o = new Out().b(21).b(0x81).s(titles.size());
			for (int i = 0; i < titles.size(); i++) o.b(20).tu(0x43, titles.get(i)).tblob(0x54, actions.get(i)).b(0);
			return o.b(0).done();
		}
	}

	static Menu pageMenu() {
		return new Menu().row("Home", send(HOME)).row("Messenger", local(80, 0)).row("Settings", local(52))
				.row("Back", new Out().raw(local(76)).b(1).done()).row("Library", local(51))
				.row("Log-in page", local(79)).row("Minimise", local(54)).row("Exit", local(53));
	}

	// ---- pages built from state ----

	static String when(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	static byte[] welcome(Store.Account a) {
		return text(ID_WELCOME, "Hello, " + a.name + "! Your id is " + a.id + (a.guest ? " (guest account)." : ".")
				+ " Status: " + statusName(a.chosenStatus[0]) + ".");
	}

	static byte[] stats(Store store, Store.Account a) {
		int unread = a.rosters[0].offline.size() + a.rosters[1].offline.size();
		return text(ID_STATS, "Online now: " + ChatServer.onlineCount() + " of " + store.accounts.size() + " accounts. "
				+ "Your kept files: " + a.uploads.size() + ". Messages waiting: " + unread + ". Server time "
				+ new SimpleDateFormat("HH:mm:ss").format(new Date()) + ".");
	}

	static byte[] home(Store store, Store.Account a) {
		return new Page("Home").traced().menu(pageMenu())
				.add(pageMenu().overlay())
				.add(welcome(a))
				.add(stats(store, a))
				.add(image(0, "srv/banner.png?w=200&h=40", "A picture drawn by the server (400)", send(NOTICE)))
				.add(rule(1, 0x999999))
				.add(link(0, "Messenger", local(80, 0)))
				.add(link(0, "Messenger, second service", local(80, 1)))
				.add(link(0, "My contact list on the server", send(CONTACTS)))
				.add(link(ID_WHO, "Who is online? (menu)", send(WHO_MENU, new Out().i(ID_WHO).done())))
				.add(link(0, "Refresh the line above", send(STATS)))
				.add(link(0, "Server notice", send(NOTICE)))
				.add(rule(1, 0x999999))
				.add(link(0, "Settings", local(52)))
				.add(link(0, "Voice recorder", local(18)))
				.add(link(0, "Play my last recording", send(PLAY, new Out().i(-1).done())))
				.add(link(0, "My files on the server", send(FILES, new Out().s(0).done())))
				.add(link(0, "Upload a photo (file manager)", local(94)))
				.add(link(0, "About the file manager", local(35)))
				.add(link(0, "Camera", local(5)))
				.add(link(0, "My captures", local(6)))
				.add(link(0, "Send my first capture to the server", send(ASK_CAPTURE)))
				.add(link(0, "Phone book", local(500)))
				.add(link(0, "Dial a number", send(DIAL)))
				.add(link(0, "Invite a friend by SMS", local(10)))
				.add(link(0, "Send an SMS", local(12)))
				.add(link(0, "Report free memory", local(703, 1)))
				.add(link(0, "Go to an address", local(515)))
				.add(rule(1, 0x999999))
				.add(bold("My profile"))
				.add(text(0, "Nickname:"))
				.add(input(1, "Your nickname", a.name, ANY, 32))
				.add(check(2, "Anyone may see my status without asking", a.openAuth, -1))
				.add(select(3, "My status", statusName(a.chosenStatus[0]), statusName(1), statusName(2)))
				.add(button("Save profile", form(PROFILE_SAVE, new Out().i(0).done())))
				.build();
	}

	static String statusName(int status) {
		switch (status) {
			case 0: return "offline";
			case 1: return "online";
			case 2: return "away";
			case 14: return "awaiting authorisation";
			default: return "status " + status;
		}
	}

	/** Roster of service 0 with forms to add a contact (into a chosen group) and a group. */
	static byte[] contacts(Store store, Store.Account a, int radioGroup, String note) {
		Store.Roster r = a.rosters[0];
		Page p = new Page("Contact list").replaceable().menu(pageMenu());
		if (note != null) p.add(bold(note));
		for (Map.Entry<Integer, String> g : r.groups.entrySet()) {
			p.add(bold(g.getValue()));
			for (Map.Entry<String, Store.Entry> c : r.contacts.entrySet()) {
				if (c.getValue().group != g.getKey()) continue;
				int status = ChatServer.visibleStatus(a.login(), store.find(c.getKey()), 0);
				p.add(link(0, c.getValue().nick + " (" + c.getKey() + "), " + statusName(status),
						local(160, Integer.parseInt(c.getKey()))));
			}
		}
		p.add(rule(1, 0x999999)).add(text(0, "Add a contact by id:")).add(input(1, "e.g. 10001", "", NUMERIC, 11));
		p.add(text(0, "into the group:"));
		boolean first = true;
		for (String name : r.groups.values()) {
			p.add(check(0, name, first, radioGroup));
			first = false;
		}
		p.add(button("Add contact", form(ADD_CONTACT, new Out().i(0).done())));
		p.add(rule(1, 0x999999)).add(text(0, "New group:")).add(input(2, "Group name", "", ANY, 25));
		p.add(button("Create group", form(ADD_GROUP, new Out().i(0).done())));
		return p.build();
	}

	static byte[] files(Store.Account a) {
		Page p = new Page("My files").menu(pageMenu());
		if (a.uploads.isEmpty()) p.add(text(0, "Nothing kept yet. Upload from the recorder, the camera or the file manager."));
		for (int i = 0; i < a.uploads.size(); i++) {
			Store.Upload u = a.uploads.get(i);
			String line = (i + 1) + ". " + u.kind() + ", " + u.data.length + " bytes, " + when(u.time);
			if (u.format() > 0) p.add(link(0, line + " - play", send(PLAY, new Out().i(i).done())));
			else p.add(text(0, line));
			if (u.format() == 0) p.add(image(0, "upload/" + a.id + "/" + i, line, null));
		}
		return p.build();
	}

	static byte[] register(String error, String name) {
		Page p = new Page("Registration").replaceable();
		if (error != null) p.add(bold(error));
		return p.add(text(0, "Name:")).add(input(1, "Your name", name, ANY, 32))
				.add(text(0, "Password:")).add(input(2, "Password", "", PASSWORD, 8))
				.add(text(0, "Password again:")).add(input(3, "Password", "", PASSWORD, 8))
				.add(check(4, "I accept the rules", false, -1))
				.add(button("Register", form(REGISTER_SAVE, new Out().i(0).done())))
				.build();
	}

	static byte[] registered(Store.Account a) {
		return new Page("Registration").add(bold("Your account is ready."))
				.add(text(0, "Id: " + a.id + "\nName: " + a.name + "\nKeep the id and your password to log in."))
				.add(button("Log in", local(79))).build();
	}

	static byte[] forgot(String error) {
		Page p = new Page("Forgotten data").replaceable();
		if (error != null) p.add(bold(error));
		return p.add(text(0, "Your id:")).add(input(1, "e.g. 10001", "", NUMERIC, 11))
				.add(text(0, "The name you registered with:")).add(input(2, "Name", "", ANY, 32))
				.add(button("Show my password", form(FORGOT_SAVE, new Out().i(0).done())))
				.add(link(0, "Can't log in?", local(97)))
				.build();
	}

	/** Its form (DIAL with the number) is answered with packet 3, which dials the number. */
	static byte[] dial() {
		return new Page("Dial a number").menu(pageMenu()).add(text(0, "Number:")).add(input(1, "e.g. +79990001122", "", PHONE, 20))
				.add(button("Dial", form(DIAL, new Out().i(0).done()))).build();
	}

	static byte[] reminded(Store.Account a) {
		return new Page("Forgotten data").add(text(0, "Id: " + a.id)).add(text(0, "Password: " + a.password))
				.add(button("Log in", local(79))).build();
	}
}
