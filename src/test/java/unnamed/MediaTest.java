/*
 * JUnit tests that drive the phone program, started once and logged in as a guest, through its
 * media jobs: voice recording, playback sent by the server, camera pictures and the file manager.
 * Each test sends actions with Phone.act and presses keys on the canvas, then reads pages, popups
 * and private fields by reflection. The name ordering a_ to f_ matters, since b_ plays back the
 * recording that a_ uploaded. Uploads are checked by assertUploaded, which waits for the success
 * popup, closes it and opens the server's file list.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/**
 * Voice recorder (local 18, 14-20), audio from the server (21), camera (local 5, 6, server 7) and file manager
 * (local 94): each upload ends in 5502, acknowledged by 70 and kept on the stand-in server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.loginAsGuest();
	}

	/** Records in a format chosen from audio.encodings. Also M18: recording keeps the recorder page. */
	@Test
	public void a_recordListPlayAndSendAVoiceNote() throws Exception {
		Phone.act(new int[] { 1, 0, 18 });
		((SelectItem) Phone.waitForPage("Запись аудио").findById(1)).setSelectedIndex(0);
		Phone.act(new int[] { 1, 0, 14 });
		String text = "";
		// Polls the recorder page every 100 ms, at most 50 times (about 5 s), until it reports one
		// recorded second; text stays empty if the page never does.
		for (int i = 0; i < 50 && text.indexOf("Записано секунд: 1") < 0; i++, Thread.sleep(100))
			text = text(Phone.waitForPage("Запись аудио"));
		assertTrue(text, text.indexOf("Записано секунд: 1") >= 0);
		assertTrue(text, text.startsWith("Запись в формате: pcm rate=8000 bits=8 channels=1|"));
		// While recording, the page's left soft key carries the action 1, 0, 15, which the next
		// step sends.
		assertArrayEquals(new byte[] { 1, 0, 15 }, MainCanvas.animator.getCurPage2().leftAction);

		Phone.act(new int[] { 1, 0, 15 });
		assertTrue(text(Phone.waitForPage("Запись аудио")).indexOf("Запись 0 Кб") < 0);
		assertTrue(text(MainCanvas.animator.getCurPage2()).indexOf(" Кб") >= 0);

		Phone.act(new int[] { 1, 0, 16, 0, 0, 0, 0 });
		assertTrue(text(Phone.waitForPage("Запись аудио")).indexOf("Прослушивание...\nЗапись 1") >= 0);

		Phone.act(new int[] { 1, 0, 20, 0, 0, 0, 0 });
		assertUploaded("WAV audio");
	}

	/** The server plays back the kept recording (PLAY -> 21): the phone's player runs it. */
	@Test
	public void b_playAudioTheServerSends() throws Exception {
		// Waits for any earlier "media timer" thread to end, so the later check can only see a
		// player started by the server.
		for (int i = 0; i < 100 && playing(); i++)
			Thread.sleep(100);
		assertTrue(!playing());
		// Packet type 6703 is split into its high and low bytes: 6703 >> 8 = 26 and 6703 & 255 =
		// 47, since 26 * 256 + 47 = 6703.
		Phone.act(new int[] { 0, 6703 >> 8, 6703 & 255, -1, -1, -1, -1 });
		for (int i = 0; i < 50 && !playing(); i++)
			Thread.sleep(100);
		assertTrue(playing());
		assertEquals(0, MainCanvas.messages.size());
	}

	@Test
	public void c_takeListAndSendAPicture() throws Exception {
		Phone.act(new int[] { 1, 0, 5 });
		Phone.act(new int[] { 1, 0, 6 });
		Page list = Phone.waitForPage("Снимки камеры");
		Widget row = (Widget) list.elements.elementAt(0);
		assertTrue(text(list), row.getCaption().startsWith("Снимок 1, "));
		// The row's action bytes are widened with their sign kept, so a byte -1 becomes the int
		// -1, not 255.
		Phone.act(toInts(row.data));
		assertUploaded("picture");
	}

	@Test
	public void d_fileManager() throws Exception {
		// Folders under this path are the emulator's file system; c/ and e/ are the roots the file
		// manager lists.
		File root = new File(Phone.dir, ".microemulator/filesystem");
		new File(root, "c/").mkdirs();
		new File(root, "e/photos").mkdirs();
		FileOutputStream out = new FileOutputStream(new File(root, "e/photos/cat.png"));
		// Fills cat.png with the skin's splash image bytes, so the uploaded file is an actual
		// picture.
		out.write(Belrivex.interfaceSkin.readResource("splash.png".hashCode(), false));
		out.close();

		Phone.act(new int[] { 1, 0, 94, 1 });
		FileManager fm = (FileManager) MainCanvas.getCurrentScreen();
		Thread.sleep(300);
		key('1'); // closes "choose a file"
		select(fm, "e/");
		key(fire());
		select(fm, "photos/");
		key(fire());
		assertTrue(FileManager.getEntries(fm).contains("cat.png"));

		key('3');
		command(fm, "new", FileManager.getCreateCommand());
		assertTrue(new File(root, "e/photos/new").isDirectory());
		select(fm, "new/");
		key('6');
		command(fm, "old", FileManager.getRenameCommand());
		assertTrue(new File(root, "e/photos/old").isDirectory());
		select(fm, "old/");
		key('7');
		command(fm, null, FileManager.getDeleteCommand());
		assertTrue(!new File(root, "e/photos/old").exists());
		assertEquals("Выбрать", fm.getLeftLabel()); // the highlight moved up from the deleted last row

		select(fm, "cat.png");
		key(fire());
		assertUploaded("picture");
	}

	/** Key 0 (compact view): scrolling down a long folder keeps the file manager's highlight on the screen. */
	@Test
	public void e_fileManagerScrollsInCompactView() throws Exception {
		File dir = new File(Phone.dir, ".microemulator/filesystem/e/many");
		dir.mkdirs();
		for (int i = 0; i < 30; i++)
			new FileOutputStream(new File(dir, "f" + i + ".png")).close();
		Phone.act(new int[] { 1, 0, 94, 1 });
		FileManager fm = (FileManager) MainCanvas.getCurrentScreen();
		Thread.sleep(300);
		key('1');
		select(fm, "e/");
		key(fire());
		select(fm, "many/");
		key(fire());
		key('0');
		// Key 0 switches compact view on; the finally block presses it again, so later tests get
		// the normal view even if an assertion fails.
		try {
			Field offset = FileManager.class.getDeclaredField("scrollOffset");
			offset.setAccessible(true);
			Field row = FileManager.class.getDeclaredField("rowHeight");
			row.setAccessible(true);
			for (int i = 0; i < 25; i++) {
				key(MainCanvas.instance.getKeyCode(Canvas.DOWN));
				// The highlighted row's top on the screen: with scrollOffset -40, index 3 and
				// rowHeight 16 it is 8, which passes; a negative value means the row scrolled off
				// the top.
				int top = offset.getInt(fm) + FileManager.getSelectedIndex(fm) * row.getInt(fm);
				assertTrue("row " + FileManager.getSelectedIndex(fm) + " at " + top, top >= 0);
			}
		} finally {
			key('0');
		}
	}

	/** Listing a folder (and again, key 1) and writing a file in it leave no file connection open. */
	@Test
	public void f_fileManagerClosesItsFileConnections() throws Exception {
		Phone.act(new int[] { 1, 0, 94, 1 });
		FileManager fm = (FileManager) MainCanvas.getCurrentScreen();
		Thread.sleep(300);
		key('1');
		Object files = org.microemu.microedition.ImplFactory.getCGFImplementation("file:///");
		Field open = files.getClass().getDeclaredField("openConnection");
		open.setAccessible(true);
		// Counts the emulator's open file connections first, so listing and writing must leave the
		// count unchanged.
		int before = ((java.util.List) open.get(files)).size();
		select(fm, "e/");
		key(fire());
		key('1');
		assertTrue(FileManager.writeFileOf(fm, "note.txt", new byte[] { 1 }));
		assertEquals(before, ((java.util.List) open.get(files)).size());
	}

	/** 70 for 5502 shows "uploaded"; the server's "My files" page (6201 {0}) lists the kept upload. */
	static void assertUploaded(String kind) throws Exception {
		for (int i = 0; i < 50 && MainCanvas.messages.size() == 0; i++)
			Thread.sleep(100);
		Field text = PopupMessage.class.getDeclaredField("text");
		text.setAccessible(true);
		assertEquals("Файл успешно загружен!", ((Widget) text.get(MainCanvas.messages.lastElement())).getCaption());
		// Key 1 closes the popup; the next line checks that it is gone.
		key('1');
		assertEquals(0, MainCanvas.messages.size());
		Page before = MainCanvas.animator.getCurPage2();
		// 6201 >> 8 = 24 and 6201 & 255 = 57, since 24 * 256 + 57 = 6201.
		Phone.act(new int[] { 0, 6201 >> 8, 6201 & 255, 0, 0 });
		// Waits for the page to change first, so waitForPage cannot match a "My files" page left
		// from an earlier upload.
		for (int i = 0; i < 50 && MainCanvas.animator.getCurPage2() == before; i++)
			Thread.sleep(100);
		String files = text(Phone.waitForPage("My files"));
		assertTrue(files, files.indexOf(kind) >= 0);
	}

	static boolean playing() {
		// Ten spare slots allow for threads started between activeCount and enumerate; enumerate
		// returns how many it copied.
		Thread[] all = new Thread[Thread.activeCount() + 10];
		int n = Thread.enumerate(all);
		for (int i = 0; i < n; i++)
			if ("media timer".equals(all[i].getName()))
				return true;
		return false;
	}

	static String text(Page page) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < page.elements.size(); i++)
			sb.append(((Widget) page.elements.elementAt(i)).getCaption()).append('|');
		return sb.toString();
	}

	static int[] toInts(byte[] b) {
		int[] a = new int[b.length];
		for (int i = 0; i < b.length; i++)
			a[i] = b[i];
		return a;
	}

	/** Moves the file manager's highlight down (from the top) to the entry with this name. */
	static void select(FileManager fm, String name) throws Exception {
		// At most 10 UP presses reach the top; entries more than 10 rows down are never reached.
		for (int i = 0; i < 10 && FileManager.getSelectedIndex(fm) > 0; i++)
			key(MainCanvas.instance.getKeyCode(Canvas.UP));
		Field roots = FileManager.class.getDeclaredField("roots");
		roots.setAccessible(true);
		// "e/" is looked up in the roots vector, every other name in the folder's entries.
		java.util.Vector list = name.equals("e/") ? (java.util.Vector) roots.get(fm) : FileManager.getEntries(fm);
		for (int i = 0; i < 10 && !name.equals(list.elementAt(FileManager.getSelectedIndex(fm))); i++)
			key(MainCanvas.instance.getKeyCode(Canvas.DOWN));
	}

	static int fire() {
		return MainCanvas.instance.getKeyCode(Canvas.FIRE);
	}

	/** The file manager's text box: types text (null: as offered) and chooses the command, as the user does. */
	static void command(FileManager fm, String text, javax.microedition.lcdui.Command c) throws Exception {
		// A key press before this call must already have shown the TextBox, or the cast fails.
		TextBox box = (TextBox) Belrivex.display.getCurrent();
		if (text != null)
			box.setString(text);
		fm.commandAction(c, box);
		// Gives the command time to finish its file work before the caller checks the disk.
		Thread.sleep(500);
	}

	static void key(int code) throws Exception {
		PhoneBookTest.key(code);
	}
}
