package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/**
 * The messenger jobs from the program's own login, against the stand-in server, with a second client
 * (a plain socket client, Peer) logged in as Bob: roster views, chat both ways, contact and group
 * changes, authorisation and presence. Accounts: 10001 Mia (the phone), 10002 Bob, 10003 Carol,
 * 10004 Dave, 10005 Eve, 10006 Zed, 10007 Fay, 10008 Gus, 10009 Hal.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessengerTest {
	static Peer bob;
	static Messenger im;

	/** A second client speaking the framing short type, int length, payload. */
	static final class Peer extends Thread {
		final Socket socket;
		final DataOutputStream out;
		final Vector frames = new Vector();

		Peer() throws IOException {
			socket = new Socket("127.0.0.1", Phone.port);
			out = new DataOutputStream(socket.getOutputStream());
			setDaemon(true);
			start();
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					int type = in.readShort();
					byte[] b = new byte[in.readInt()];
					in.readFully(b);
					synchronized (frames) {
						frames.addElement(new Object[] { Integer.valueOf(type), b });
						frames.notifyAll();
					}
				}
			} catch (IOException e) {
				// closed
			}
		}

		void send(int type, Object... parts) throws IOException {
			byte[] b = bytes(parts);
			synchronized (out) {
				out.writeShort(type);
				out.writeInt(b.length);
				out.write(b);
				out.flush();
			}
		}

		/** Waits for the next frame of this type, dropping those before it. */
		DataInputStream await(int type) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			synchronized (frames) {
				while (System.currentTimeMillis() < end) {
					while (frames.size() > 0) {
						Object[] f = (Object[]) frames.elementAt(0);
						frames.removeElementAt(0);
						if (((Integer) f[0]).intValue() == type)
							return new DataInputStream(new ByteArrayInputStream((byte[]) f[1]));
					}
					frames.wait(200);
				}
			}
			throw new AssertionError("the peer got no " + type);
		}

		void login(int id) throws Exception {
			send(77, id, "pw", (byte) 3, (byte) 0, (short) 193, 7777, 0);
			assertEquals(1, await(77).readByte());
		}
	}

	static byte[] bytes(Object... parts) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		for (Object p : parts) {
			if (p instanceof Integer) d.writeInt((Integer) p);
			else if (p instanceof String) d.writeUTF((String) p);
			else if (p instanceof Byte) d.writeByte((Byte) p);
			else if (p instanceof Short) d.writeShort((Short) p);
			else d.writeBoolean((Boolean) p);
		}
		return b.toByteArray();
	}

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		bob = new Peer();
		String[] names = { "Mia", "Bob", "Carol", "Dave", "Eve", "Zed", "Fay", "Gus", "Hal" };
		for (int i = 0; i < names.length; i++) {
			bob.send(1702, 0, names[i], "pw", "pw", true);
			bob.await(66);
		}
		// Carol lets Mia see her status, then leaves: she shows offline.
		bob.login(10003);
		bob.send(103, (byte) 0);
		bob.await(103);
		bob.send(119, (byte) 0, "10001", (byte) 1);
		// Mia's list: General: Eve, Fay, Gus, Hal; Friends (1): Bob; Work (2): Dave, Carol.
		bob.login(10001);
		bob.send(6604, 0, "", (byte) 0, "Friends");
		bob.send(6604, 0, "", (byte) 0, "Work");
		for (String id : new String[] { "10005", "10007", "10008", "10009" })
			bob.send(105, (byte) 0, 0, id);
		bob.send(105, (byte) 0, 1, "10002");
		bob.send(105, (byte) 0, 2, "10004");
		bob.send(105, (byte) 0, 2, "10003");
		bob.login(10002);
		bob.send(105, (byte) 0, 0, "10001");
		bob.send(103, (byte) 0);
		bob.await(103);
	}

	/** Draws the current screen and returns the texts drawn, one per line. */
	static String screen() {
		final StringBuffer text = new StringBuffer();
		Graphics g = new Graphics() {
			Font font = Font.getDefaultFont();
			int cx, cy, cw = MainCanvas.width, ch = MainCanvas.height;

			public void drawString(String s, int x, int y, int a) {
						text.append(s).append('\n');
			}

			public void drawSubstring(String s, int o, int l, int x, int y, int a) {
				drawString(s.substring(o, o + l), x, y, a);
			}

			public void drawRegion(javax.microedition.lcdui.Image i, int a, int b, int c, int d, int e, int f, int h, int k) {
			}

			public void drawRGB(int[] r, int o, int l, int x, int y, int w, int h, boolean a) {
			}

			public void fillTriangle(int a, int b, int c, int d, int e, int f) {
			}

			public void setColor(int c) {
			}

			public void setColor(int r, int g, int b) {
			}

			public int getColor() {
				return 0;
			}

			public void drawLine(int a, int b, int c, int d) {
			}

			public void drawRect(int a, int b, int c, int d) {
			}

			public void fillRect(int a, int b, int c, int d) {
			}

			public void drawRoundRect(int a, int b, int c, int d, int e, int f) {
			}

			public void fillRoundRect(int a, int b, int c, int d, int e, int f) {
			}

			public void drawArc(int a, int b, int c, int d, int e, int f) {
			}

			public void fillArc(int a, int b, int c, int d, int e, int f) {
			}

			public void drawImage(javax.microedition.lcdui.Image i, int x, int y, int a) {
			}

			public void setStrokeStyle(int s) {
			}

			public void drawChar(char c, int x, int y, int a) {
				drawString(String.valueOf(c), x, y, a);
			}

			public void drawChars(char[] c, int o, int l, int x, int y, int a) {
				drawString(new String(c, o, l), x, y, a);
			}

			public Font getFont() {
				return font;
			}

			public void setFont(Font f) {
				font = f == null ? Font.getDefaultFont() : f;
			}

			public void setClip(int x, int y, int w, int h) {
				cx = x; cy = y; cw = w; ch = h;
			}

			public void clipRect(int x, int y, int w, int h) {
				setClip(x, y, w, h);
			}

			public int getClipX() { return cx; }
			public int getClipY() { return cy; }
			public int getClipWidth() { return cw; }
			public int getClipHeight() { return ch; }
		};
		MainCanvas.getCurrentScreen().paint(g);
		return text.toString();
	}

	/** Presses and releases a key on the canvas and lets the event loop take it. */
	static void key(int keyCode) throws Exception {
		for (int i = 0; i < 2; i++) {
			Method m = MainCanvas.class.getDeclaredMethod(i == 0 ? "keyPressed" : "keyReleased", new Class[] { int.class });
			m.setAccessible(true);
			m.invoke(MainCanvas.instance, new Object[] { Integer.valueOf(keyCode) });
		}
		// a second tap of a key within 400 ms is a double tap
		Thread.sleep(450);
	}

	static void fire() throws Exception {
		key(MainCanvas.instance.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
	}

	static RosterScreen roster() {
		return im.getSession();
	}

	/** Waits until the condition named by check holds for the phone's contact list. */
	static void waitFor(String what, java.util.concurrent.Callable check) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (Boolean.TRUE.equals(check.call()))
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out: " + what);
	}

	static Contact contact(final String login) throws Exception {
		waitFor(login + " in the list", () -> roster().findContact(login) != null);
		return roster().findContact(login);
	}

	@Test
	public void job1_loginShowsTheRosterGroupedAndFlat() throws Exception {
		Page login = Phone.waitForPage("Belrivex");
		((TextFieldItem) login.findById(1)).caption = "10001";
		((TextFieldItem) login.findById(2)).caption = "pw";
		Phone.act(new int[] { 1, 0, 99 });
		Phone.waitForPage("Home");
		im = Messenger.getInstance((byte) 0);
		waitFor("the contact list", () -> im.getRosterView() instanceof ItemList);
		Phone.act(new int[] { 1, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0 });
		assertTrue(MainCanvas.getCurrentScreen() instanceof MessengerScreen);
		// grouped: groups by id, contacts by name

		String shown = screen();
		assertTrue(shown, shown.matches("(?s).*General.*Eve.*Friends.*Bob.*Work.*Carol.*Dave.*"));
		// M9: with General collapsed the list fits; UP from it wraps to Dave, and General stays on top
		roster().handleEvent(roster().findGroup(0));
		fire();
		key(MainCanvas.instance.getKeyCode(javax.microedition.lcdui.Canvas.UP));
		assertTrue(screen().startsWith("General"));
		// DOWN wraps to General, FIRE opens it, DOWN goes back to Eve
		key(MainCanvas.instance.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
		fire();
		key(MainCanvas.instance.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
		key('1');
		assertTrue(im.getRosterView() instanceof FlatRoster);
		// the flat view keeps Eve selected
		assertEquals("10005", ((Contact) roster().getSelectedGroup()).getLogin());
		// M12: the unread-only view (5) keeps the top row, Eve, found by her login, though Bob is unread too
		Peer eve = new Peer();
		eve.login(10005);
		eve.send(104, (byte) 0, "10001", "hi");
		bob.send(104, (byte) 0, "10001", "hi");
		waitFor("two unread", () -> contact("10002").getUnreadCount() + contact("10005").getUnreadCount() == 2);
		key('5');
		assertTrue(screen().startsWith("Eve"));
		key('5');
		// UP round the list scrolls to the first contact
		for (int i = 0; i < 7; i++)
			key(MainCanvas.instance.getKeyCode(javax.microedition.lcdui.Canvas.UP));
		shown = screen();
		assertTrue(shown, shown.matches("(?s).*Bob.*Carol.*Dave.*Eve.*") && shown.indexOf("Work") < 0);
		// hide offline: Carol, who is away, goes, and the selection with her (M10)
		roster().handleEvent(contact("10003"));
		key('7');
		assertFalse(screen().contains("Carol"));
		assertTrue(roster().getSelectedGroup().isVisible());
		key('7');
		assertTrue(screen().contains("Carol"));
	}

	/** M5/M6: the view chosen is the one the next contact list is shown in, and the settings box says so. */
	@Test
	public void job1_viewChoiceIsKeptInOptions17() throws Exception {
		key('1');
		assertTrue(im.getRosterView() instanceof ItemList);
		assertFalse(RecordStorage.readBoolean("Options", 17));
		im.sendPing();
		Thread.sleep(1000);
		assertTrue(im.getRosterView() instanceof ItemList);
		key('1');
		assertTrue(RecordStorage.readBoolean("Options", 17));
		im.sendPing();
		Thread.sleep(1000);
		assertTrue(im.getRosterView() instanceof FlatRoster);
		key('1');
	}

	@Test
	public void job2_chatBothWaysWithQuoteAndSmiles() throws Exception {
		Contact b = contact("10002");
		roster().handleEvent(b);
		fire();
		assertSame(im.currentChat, MainCanvas.getCurrentScreen());
		// write: FIRE in the chat opens the reply box
		fire();
		waitFor("the reply box", () -> Belrivex.display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox) Belrivex.display.getCurrent();
		box.setString("hello bob ");
		im.commandAction(TextInputBox.smileyCommand, box);
		assertTrue(MainCanvas.getCurrentScreen() instanceof SmileyScreen);
		key(MainCanvas.instance.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT));
		MainCanvas.getCurrentScreen().onLeftSoftKey();
		waitFor("the reply box again", () -> Belrivex.display.getCurrent() == box);
		assertEquals("hello bob " + Smiles.nameAt(1), box.getString());
		im.commandAction(TextInputBox.okCommand, box);
		DataInputStream in = bob.await(151);
		in.readByte();
		in.readShort();
		in.readShort();
		assertEquals("10001", in.readUTF());
		assertEquals("hello bob " + Smiles.nameAt(1), in.readUTF());
		// Bob answers: the open chat shows it at once (M8), rebuilt in place of the old one (M28)
		int listeners = ((Vector) field(MainCanvas.instance, "listeners")).size();
		bob.send(104, (byte) 0, "10001", "hi mia");
		waitFor("the answer in the chat", () -> screen().contains("hi mia"));
		assertEquals(listeners, ((Vector) field(MainCanvas.instance, "listeners")).size());
		// quote: the menu's quote row opens the reply box with the message selected
		MainCanvas.getCurrentScreen().onLeftSoftKey();
		Phone.act(quoteAction());
		waitFor("the quote box", () -> Belrivex.display.getCurrent() instanceof TextBox);
		assertTrue(((TextBox) Belrivex.display.getCurrent()).getString().contains("hi mia"));
		Belrivex.display.setCurrent(MainCanvas.instance);
	}

	/** M29: the history keeps its order across gaps over 2^31 ms (~24.8 days). */
	@Test
	public void job2_historyOrderedOverLongGaps() {
		ChatMessage old = new ChatMessage("a", true, true, false, 0L);
		ChatMessage later = new ChatMessage("b", true, true, false, 30L * 24 * 3600 * 1000);
		assertTrue(old.compareByTime(later) < 0 && later.compareByTime(old) > 0);
	}

	/** The quote of a widget message whose first caption fills 49 of its 50 characters is cut to 50. */
	@Test
	public void job2_quoteOfAWidgetMessageNearlyFull() {
		Vector items = new Vector();
		String long47 = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstu";
		items.addElement(new TextItem(long47));
		items.addElement(new TextItem("ok"));
		String quote = new ChatMessage(items, false, false, false, 0L).getQuotedText();
		assertEquals("> " + long47.substring(0, 45) + "...  //  \n", quote);
	}

	/** The text of the newest popup on the canvas. */
	static String lastPopup() throws Exception {
		if (MainCanvas.messages.isEmpty())
			return "";
		Object popup = MainCanvas.messages.lastElement();
		return ((Widget) field(popup, "text")).getCaption();
	}

	static Object display() {
		return Belrivex.display.getCurrent();
	}

	@Test
	public void job3_contactAddedMovedRenamedDeleted() throws Exception {
		// Zed, picked from the server's online menu (local 160), is not in the list yet; in the flat
		// view too he is added, so his later messages find him (M13), and his chat is shown
		key(Keys.rightSoftKey); // closes the chat's menu, then the chat
		key(Keys.rightSoftKey);
		key('1');
		Phone.act(new int[] { 1, 0, 160, 0, 0, 0, 0, 0, 0, 0x27, 0x16 });
		final Contact zed = contact("10006");
		assertSame(im.currentChat, MainCanvas.getCurrentScreen());
		key(Keys.rightSoftKey);
		key('1');
		// the top row is Zed, last in the grouped list; DOWN wraps round to General
		key(MainCanvas.instance.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
		assertEquals(999999999, zed.getGroupId());
		zed.select((byte) 107);
		waitFor("the group list", () -> display() instanceof List);
		((List) display()).setSelectedIndex(1, true);
		zed.commandAction(Selectable.selectCommand, (List) display());
		waitFor("Zed in Friends", () -> roster().findContact("10006") != null && roster().findContact("10006").getGroupId() == 1);
		final Contact z = roster().findContact("10006");
		z.select((byte) 106);
		waitFor("the move list", () -> display() instanceof List);
		((List) display()).setSelectedIndex(1, true);
		z.commandAction(Selectable.selectGroupCommand, (List) display());
		waitFor("Zed in Work", () -> z.getGroupId() == 2);
		// the contact's menu offers renaming
		Vector user = (Vector) field(((Vector) field(z.buildMenu(), "children")).elementAt(2), "children");
		assertTrue(user.contains(Selectable.renameItem));
		z.select((byte) 113);
		waitFor("the rename box", () -> display() instanceof TextBox);
		((TextBox) display()).setString("Zeddy");
		z.commandAction(Selectable.saveCommand, (TextBox) display());
		waitFor("Zed renamed", () -> "Zeddy".equals(z.getName()));
		z.select((byte) 103);
		z.commandAction(Selectable.deleteCommand, (javax.microedition.lcdui.Displayable) display());
		waitFor("Zed deleted", () -> roster().findContact("10006") == null);
	}

	/** M11: deleting a group takes all its contacts with it, in the flat view too. */
	@Test
	public void job3_groupRenamedAndDeleted() throws Exception {
		final Group work = roster().findGroup(2);
		work.select((byte) 113);
		waitFor("the rename box", () -> display() instanceof TextBox);
		((TextBox) display()).setString("Office");
		work.commandAction(Selectable.saveCommand, (TextBox) display());
		waitFor("Work renamed", () -> "Office".equals(roster().findGroup(2).getName()));
		assertTrue(screen().contains("Office"));
		key('1');
		final Group office = roster().findGroup(2);
		office.select((byte) 103);
		office.commandAction(Selectable.deleteCommand, (javax.microedition.lcdui.Displayable) display());
		waitFor("Office deleted", () -> roster().findGroup(2) == null);
		assertEquals(null, roster().findContact("10003"));
		assertEquals(null, roster().findContact("10004"));
		assertNotNull(roster().findContact("10002"));
		key('1');
	}

	@Test
	public void job4_authorisationAskedAndGranted() throws Exception {
		Contact b = contact("10002");
		assertEquals(14, b.getStatus());
		b.select((byte) 101);
		DataInputStream in = bob.await(119);
		in.readByte();
		assertEquals("10001", in.readUTF());
		bob.send(119, (byte) 0, "10001", (byte) 1);
		waitFor("Bob online", () -> b.getStatus() == 1);
		// Bob asks Mia; her popup's action grants it
		bob.send(116, "10001", "10001", 0, "10");
		waitFor("the request popup", () -> lastPopup().contains("10002"));
		byte[] action = ((PopupMessage) MainCanvas.messages.lastElement()).action;
		NetworkClient.onPacket(action);
		in = bob.await(152);
		in.readByte();
		in.readUTF();
		assertEquals("10001", in.readUTF());
		assertEquals(1, in.readByte());
	}

	@Test
	public void job5_statusSeenByTheOtherAndContactInfo() throws Exception {
		// the contact menu's status row "Отошёл"
		contact("10002").select((byte) 115);
		DataInputStream in = bob.await(152);
		in.readByte();
		in.readUTF();
		assertEquals("10001", in.readUTF());
		assertEquals(2, in.readByte());
		waitFor("the own status", () -> im.getStatusCode() == 2);
		contact("10002").select((byte) 109);
		waitFor("the info popup", () -> lastPopup().contains("Name: Bob"));
	}

	/** The menu rows adding a group (111) and a contact into it (110), writing (108) and calling (112). */
	@Test
	public void job3_menuRowsAddWriteAndCall() throws Exception {
		Group friends = roster().findGroup(1);
		friends.select((byte) 111);
		waitFor("the name box", () -> display() instanceof TextBox);
		((TextBox) display()).setString("Family");
		friends.commandAction(Selectable.addGroupCommand, (TextBox) display());
		waitFor("Family added", () -> roster().findGroup(2) != null && "Family".equals(roster().findGroup(2).getName()));
		Group family = roster().findGroup(2);
		family.select((byte) 110);
		waitFor("the id box", () -> display() instanceof TextBox);
		((TextBox) display()).setString("10006");
		family.commandAction(Selectable.addContactCommand, (TextBox) display());
		waitFor("Zed in Family", () -> roster().findContact("10006") != null && roster().findContact("10006").getGroupId() == 2);
		contact("10002").select((byte) 108);
		waitFor("Bob's reply box", () -> display() instanceof TextBox && "Bob".equals(((TextBox) display()).getTitle()));
		Belrivex.display.setCurrent(MainCanvas.instance);
		final Vector dialled = new Vector();
		Message.addListener((level, title, text, e) -> dialled.addElement(text));
		contact("10002").select((byte) 112);
		waitFor("the call to Bob", () -> dialled.toString().contains("tel:10002"));
	}

	/** The grouped view after the flat view keeps a top row when General, on top, is empty. */
	@Test
	public void job3_groupedViewAfterFlatWithGeneralEmpty() throws Exception {
		for (String id : new String[] { "10005", "10007", "10008", "10009" })
			contact(id).sendGroupId(1);
		waitFor("General empty", () -> ((UserGroup) roster().findGroup(0)).countItems() == 0);
		roster().handleEvent(roster().findGroup(0));
		key('1');
		key('1');
		assertTrue(screen().contains("Friends"));
	}

	/** The grouped view built from the flat one, on a list of Friends (1) and Work (2). */
	@Test
	public void job3_groupedViewFromFlatKeepsSelectionAndMoves() throws Exception {
		FlatRoster flat = new FlatRoster(Messenger.getInstance((byte) 0), new DataInputStream(new ByteArrayInputStream(bytes("",
				(short) 2, 1, "Friends", 2, "Work", (short) 3, "a", "Amy", (byte) 1, 1, "c", "Cat", (byte) 1, 1, "b", "Ben", (byte) 1, 7, (short) 0))));
		// Cat, renamed in the flat view to sort first in Friends, stays the one selected
		flat.findContact("c").nickname = "Abe";
		flat.handleEvent(flat.findContact("c"));
		ItemList grouped = new ItemList(flat);
		assertEquals("c", grouped.getSelectedItem().getLogin());
		// Ben, of a group not in the list, is filed under Friends and moves from there to Work
		grouped.readMoveContact(new DataInputStream(new ByteArrayInputStream(bytes("", "b", 2))));
		assertNotNull(((UserGroup) grouped.findGroup(2)).findItem("b"));
		assertEquals(null, ((UserGroup) grouped.findGroup(1)).findItem("b"));
	}

	/** Deleting General, which stays, takes every one of its contacts, in both views. */
	@Test
	public void job3_generalDeletedTakesAllItsContacts() throws Exception {
		byte[] list = bytes("", (short) 1, 0, "General", (short) 3, "a", "Amy", (byte) 1, 0, "b", "Ben", (byte) 1, 0, "c", "Cat", (byte) 1, 0, (short) 0);
		Messenger m = Messenger.getInstance((byte) 0);
		for (RosterScreen r : new RosterScreen[] { new ItemList(m, new DataInputStream(new ByteArrayInputStream(list))),
				new FlatRoster(m, new DataInputStream(new ByteArrayInputStream(list))) }) {
			r.readDeleteGroup(new DataInputStream(new ByteArrayInputStream(bytes("", 0, -1))));
			assertTrue(r.findContact("a") == null && r.findContact("b") == null && r.findContact("c") == null);
		}
	}

	/** A contact deleted in the unread-only view is gone from the whole list too; one deleted in the flat view leaves a selection. */
	@Test
	public void job3_contactDeletedInTheUnreadAndFlatViews() throws Exception {
		ItemList grouped = new ItemList(Messenger.getInstance((byte) 0), new DataInputStream(new ByteArrayInputStream(bytes("",
				(short) 1, 0, "General", (short) 2, "a", "Amy", (byte) 1, 0, "b", "Ben", (byte) 1, 0, (short) 0))));
		grouped.findContact("a").addMessage(new ChatMessage("hi", false, false, false, 0L));
		RosterScreen unread = grouped.toggleUnreadOnly();
		unread.readDeleteContact(new DataInputStream(new ByteArrayInputStream(bytes("", "a"))));
		assertTrue(unread.findContact("a") == null && grouped.findContact("a") == null);
		// in the flat view, the selected last contact deleted, the selection goes back to the one before
		FlatRoster flat = new FlatRoster(Messenger.getInstance((byte) 0), new DataInputStream(new ByteArrayInputStream(bytes("",
				(short) 1, 0, "General", (short) 2, "a", "Amy", (byte) 1, 0, "b", "Ben", (byte) 1, 0, (short) 0))));
		flat.handleEvent(flat.findContact("b"));
		flat.readDeleteContact(new DataInputStream(new ByteArrayInputStream(bytes("", "b"))));
		flat.paint(Image.createImage(10, 10).getGraphics());
		assertEquals("a", ((Contact) flat.getSelectedGroup()).getLogin());
	}

	/** After the IM log-in of the second service its status is known, so a message is sent, not held as "connection lost". */
	@Test
	public void job6_secondServiceLoginGivesTheOwnStatus() throws Exception {
		final Messenger icq = Messenger.getInstance((byte) 1);
		icq.sendCredentials("10002", "pw");
		waitFor("the second list", () -> icq.getSession() != null);
		waitFor("the own status", () -> icq.getStatusCode() == 1);
	}

	/** A private field of the program's object, as a test reads it. */
	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = null;
		for (Class c = o.getClass(); f == null; c = c.getSuperclass()) {
			try {
				f = c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		f.setAccessible(true);
		return f.get(o);
	}

	/** The action of the chat menu's quote row, as the row carries it. */
	static int[] quoteAction() throws Exception {
		Vector rows = (Vector) field(field(MainCanvas.getCurrentScreen(), "activeTitle"), "children");
		for (int i = 0; i < rows.size(); i++) {
			if ("Цитировать".equals(field(rows.elementAt(i), "title"))) {
				byte[] b = (byte[]) field(rows.elementAt(i), "data");
				int[] a = new int[b.length];
				for (int j = 0; j < a.length; j++)
					a[j] = b[j];
				return a;
			}
		}
		throw new AssertionError("no quote row");
	}
}
