package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/** Phone book (local 500-505): the phone's contacts listed, added, edited, deleted, backed up to Options 22 and restored. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneBookTest {
	@BeforeClass
	public static void start() throws Exception {
		File file = File.createTempFile("contacts", ".db");
		file.delete();
		System.setProperty("pim.contacts.file", file.getPath());
		ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
		Contact ann = list.createContact();
		ann.addString(Contact.FORMATTED_NAME, 0, "Ann Lee");
		ann.addString(Contact.TEL, Contact.ATTR_MOBILE, "+100");
		ann.addString(Contact.NOTE, 0, "after 6; not before");
		ann.addStringArray(Contact.ADDR, 0, new String[] { null, null, "Lenina 5", "Moscow", null, "101000", null });
		ann.commit();
		Phone.start();
		Phone.waitForPage("Belrivex");
	}

	@Test
	public void a_openShowsTheContacts() throws Exception {
		assertTrue(open().contains("Ann Lee|+100"));
	}

	@Test
	public void b_addEditAndDelete() throws Exception {
		open();
		Phone.act(new int[] { 1, 1, 502 & 255 });
		type("Bob");
		key(Keys.leftSoftKey);
		assertTrue(rows().contains("Bob|"));
		assertTrue(open().contains("Bob|"));

		key('8');
		Phone.act(new int[] { 1, 1, 501 & 255 });
		type("Bobby");
		key(Keys.leftSoftKey);
		Vector rows = rows();
		assertEquals(open(), rows);
		assertTrue(rows.contains("Bobby|"));
		assertFalse(rows.contains("Bob|"));

		key('8');
		Phone.act(new int[] { 1, 1, 503 & 255 });
		rows = rows();
		assertFalse(rows.contains("Bobby|"));
		assertTrue(rows.contains("Ann Lee|+100"));
	}

	@Test
	public void c_backupAndRestore() throws Exception {
		open();
		Phone.act(new int[] { 1, 1, 504 & 255 });
		assertTrue(RecordStorage.readString("Options", 22).indexOf("4;105;Ann Lee") >= 0);
		Phone.act(new int[] { 1, 1, 503 & 255 });
		assertFalse(open().contains("Ann Lee|+100"));

		Phone.act(new int[] { 1, 1, 505 & 255 });
		assertTrue(rows().contains("Ann Lee|+100"));
		// the restored contact got another ID, which its row carries
		Phone.act(new int[] { 1, 1, 503 & 255 });
		assertFalse(rows().contains("Ann Lee|+100"));
		Phone.act(new int[] { 1, 1, 505 & 255 });
		assertTrue(open().contains("Ann Lee|+100"));
		// a ';' in the note and empty address parts come back as they were
		ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
		Contact restored = (Contact) list.items().nextElement();
		assertEquals("after 6; not before", restored.getString(Contact.NOTE, 0));
		String[] address = restored.getStringArray(Contact.ADDR, 0);
		assertEquals("Lenina 5", address[2]);
		assertFalse(java.util.Arrays.asList(address).contains("null"));
	}

	/** M27: a list shorter than the view paints its scroll bar and soft keys without throwing; rows have their size. */
	@Test
	public void d_shortListPaints() throws Exception {
		open();
		MainCanvas.getCurrentScreen().paint(Image.createImage(MainCanvas.width, MainCanvas.height).getGraphics());
	}

	/** Down, 8, 8, 2 move the open menu from Создать to Удалить, which FIRE runs. */
	@Test
	public void e_menuMovesByKeys() throws Exception {
		open();
		key(Keys.leftSoftKey);
		key(MainCanvas.instance.getKeyCode(Canvas.DOWN));
		key('8');
		key('8');
		key('2');
		key(MainCanvas.instance.getKeyCode(Canvas.FIRE));
		assertFalse(open().contains("Ann Lee|+100"));
	}

	/** With no contact listed (e_ deleted the last), down, up and Delete have no row to reach and throw nothing. */
	@Test
	public void f_emptyListKeysAndDelete() throws Exception {
		assertTrue(open().isEmpty());
		ContactListScreen screen = (ContactListScreen) MainCanvas.getCurrentScreen();
		screen.onActionCode6();
		screen.onActionCode1();
		screen.handleCommand((short) 503);
	}

	/** A contact with two addresses, edited and saved, keeps each address's text. */
	@Test
	public void g_editKeepsBothAddresses() throws Exception {
		ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
		Contact two = list.createContact();
		two.addString(Contact.FORMATTED_NAME, 0, "Two Homes");
		two.addStringArray(Contact.ADDR, 0, new String[] { null, null, "Lenina 5", null, null, null, null });
		two.addStringArray(Contact.ADDR, 0, new String[] { null, null, "Nevsky 1", null, null, null, null });
		two.commit();
		assertEquals(1, open().size());
		Phone.act(new int[] { 1, 1, 501 & 255 });
		key(Keys.leftSoftKey);
		list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
		Contact saved = (Contact) list.items().nextElement();
		assertEquals("Lenina 5", saved.getStringArray(Contact.ADDR, 0)[2]);
		assertEquals("Nevsky 1", saved.getStringArray(Contact.ADDR, 1)[2]);
	}

	@Test
	public void fieldStringBothWays() {
		ContactField tel = new ContactField("4;115;16;+1 (23)");
		assertEquals(4, tel.kind);
		assertEquals(115, tel.type);
		assertEquals(16, tel.attributes);
		assertEquals("+1 (23)", tel.text);
		assertEquals("4;115;16;+1 (23)", tel.toString());

		ContactField note = new ContactField(4, 108, 0);
		note.text = "a b";
		ContactField back = new ContactField(note.toString());
		assertEquals(0, back.attributes);
		assertEquals("a b", back.text);

		ContactField addr = new ContactField(5, 100, 0);
		addr.addresses = new String[] { "", "Main st 1", "Town" };
		String[] parts = new ContactField(addr.toString()).addresses;
		assertEquals(3, parts.length);
		assertEquals("Main st 1", parts[1]);

		ContactRecord record = new ContactRecord();
		record.addField(new ContactField("4;105;Ann"));
		record.addField(tel);
		assertEquals("4;115;16;+1 (23)", record.getValue("4;115;16;"));
		assertEquals("4;105;Ann\n4;115;16;+1 (23)", record.toString());
	}

	/** Opens the phone book afresh (local 500), as the user does, and returns its rows. */
	static Vector open() throws Exception {
		Phone.act(new int[] { 1, 1, 500 & 255 });
		assertTrue(MainCanvas.getCurrentScreen() instanceof ContactListScreen);
		return rows();
	}

	/** The listed contacts as "name|number". */
	static Vector rows() throws Exception {
		Thread.sleep(300);
		Field f = ContactListScreen.class.getDeclaredField("items");
		f.setAccessible(true);
		Vector items = (Vector) f.get(MainCanvas.getCurrentScreen());
		Field title = ListItem.class.getDeclaredField("title");
		title.setAccessible(true);
		Vector rows = new Vector();
		for (int i = 0; i < items.size(); i++) {
			if (items.elementAt(i) instanceof ListItem) {
				ListItem row = (ListItem) items.elementAt(i);
				rows.addElement(title.get(row) + "|" + (row.caption == null ? "" : row.caption));
			}
		}
		return rows;
	}

	/** In the edit form: FIRE on the first input, types text into the phone's editor, OK. */
	static void type(String text) throws Exception {
		assertTrue(MainCanvas.getCurrentScreen() instanceof EditForm);
		key(MainCanvas.instance.getKeyCode(Canvas.FIRE));
		for (int i = 0; i < 50 && !(Belrivex.display.getCurrent() instanceof TextInputBox); i++)
			Thread.sleep(100);
		TextInputBox box = (TextInputBox) Belrivex.display.getCurrent();
		box.setString(text);
		box.commandAction(TextInputBox.okCommand, box);
	}

	/** A key tap as the emulator delivers it, then time for the program's event loop. */
	static void key(int code) throws Exception {
		DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
		d.keyPressed(code);
		d.keyReleased(code);
		Thread.sleep(600);
	}
}
