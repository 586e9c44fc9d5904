package unnamed;

import static org.junit.Assert.*;

import java.io.PrintStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/** The page browser against the stand-in server: keys, touch, links, forms, packets 4/67/68/70/71/400, tabs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PageBrowserTest {
	/** Everything printed, the server's packet log ("<- type (") among it. */
	static final StringBuffer log = new StringBuffer();

	@BeforeClass
	public static void start() throws Exception {
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				log.append((char) b);
				out.write(b);
			}
		}, true));
		Phone.start();
	}

	static void call(String name, int a, int b, boolean two) throws Exception {
		Method m = two ? MainCanvas.class.getDeclaredMethod(name, int.class, int.class)
				: MainCanvas.class.getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		if (two)
			m.invoke(MainCanvas.instance, a, b);
		else
			m.invoke(MainCanvas.instance, a);
	}

	/** Presses and releases a key as the device does, then lets the canvas thread take the events. */
	static void key(int code) throws Exception {
		call("keyPressed", code, 0, false);
		call("keyReleased", code, 0, false);
		Thread.sleep(450);
	}

	static int game(int action) {
		return MainCanvas.instance.getKeyCode(action);
	}

	static void tap(int x, int y) throws Exception {
		call("pointerPressed", x, y, true);
		call("pointerReleased", x, y, true);
		Thread.sleep(300);
	}

	/** Taps the middle of a widget of the current page, on screen. */
	static void tap(Widget w) throws Exception {
		Page page = MainCanvas.animator.getCurPage2();
		tap(w.x + 5, w.y + w.getHeight() / 2 - page.scrollY + MainCanvas.animator.getSoftKeyHeight());
	}

	static int received(int type) {
		String s = log.toString(), p = "<- " + type + " (";
		int n = 0;
		for (int i = s.indexOf(p); i >= 0; i = s.indexOf(p, i + 1))
			n++;
		return n;
	}

	static void waitFor(int type, int count) throws Exception {
		for (int i = 0; i < 100 && received(type) < count; i++)
			Thread.sleep(100);
		assertEquals("packet " + type, count, received(type));
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/** Waits up to 10 s for what the user would see. */
	static void until(Check c) throws Exception {
		for (int i = 0; i < 100 && !c.ok(); i++)
			Thread.sleep(100);
		assertTrue(c.ok());
	}

	/** Waits for a new page with this title to be the current one. */
	static Page next(final Page old, String title) throws Exception {
		until(() -> MainCanvas.animator.getCurPage2() != old);
		return Phone.waitForPage(title);
	}

	/** Moves the focus down with the DOWN key until it reaches index i. */
	static void focus(Page page, int i) throws Exception {
		for (int n = 0; n < 40 && page.selectedIndex != i; n++)
			key(game(Canvas.DOWN));
		assertEquals(i, page.selectedIndex);
	}

	static int indexOf(Page page, String caption) {
		for (int i = 0; i < page.elements.size(); i++)
			if (caption.equals(((Widget) page.elements.elementAt(i)).getCaption()))
				return i;
		throw new AssertionError("no " + caption);
	}

	@Test
	public void a_mainMenuRowsWork() throws Exception {
		Phone.waitForPage("Belrivex");
		key(Keys.leftSoftKey);
		MenuItem menu = MainCanvas.animator.getActiveTitle();
		assertTrue(menu.expanded);
		assertEquals(6, menu.getChildCount());
		key(game(Canvas.DOWN));
		key(game(Canvas.DOWN));
		key(game(Canvas.DOWN));
		key(game(Canvas.FIRE));
		Page settings = Phone.waitForPage("Настройки");
		key(Keys.rightSoftKey);
		Page login = next(settings, "Belrivex");
		key(Keys.leftSoftKey);
		key(game(Canvas.FIRE));
		Page library = next(login, "Библиотека");
		key(Keys.rightSoftKey);
		next(library, "Belrivex");
	}

	@Test
	public void b_pageIsBrowsedWithKeysAndTouch() throws Exception {
		Page home = Phone.loginAsGuest();
		PageStack tabs = MainCanvas.animator;
		assertSame(tabs, MainCanvas.getCurrentScreen());
		assertSame(home, tabs.getCurPage2());
		int first = home.selectedIndex;
		key(game(Canvas.DOWN));
		assertTrue(home.selectedIndex > first);
		key(game(Canvas.UP));
		assertEquals(first, home.selectedIndex);
		// key 5 on a link: one request, its answer (4) a popup; 0 closes it
		focus(home, indexOf(home, "Server notice"));
		key(Canvas.KEY_NUM5);
		waitFor(NOTICE, 1);
		until(() -> MainCanvas.messages.size() == 1);
		Thread.sleep(500); // shown for a frame before the user reacts
		assertEquals(1, received(NOTICE));
		key(Canvas.KEY_NUM0);
		assertEquals(0, MainCanvas.messages.size());
		// a tap on a link opens its page in a new tab
		Widget contacts = (Widget) home.elements.elementAt(indexOf(home, "My contact list on the server"));
		tap(contacts);
		Page list = next(home, "Contact list");
		assertEquals(2, tabs.pageStacks.size());
		assertEquals(0, tabs.stackIndex);
		// a form with a radio group and a button (local 98): the answer replaces the page
		TextFieldItem name = (TextFieldItem) list.findById(2);
		focus(list, list.elements.indexOf(name));
		key(game(Canvas.FIRE));
		TextInputBox box = (TextInputBox) Belrivex.display.getCurrent();
		box.setString("Friends");
		box.commandAction(TextInputBox.okCommand, box);
		focus(list, indexOf(list, "Create group"));
		key(game(Canvas.FIRE));
		waitFor(6604, 1);
		list = next(list, "Contact list");
		assertEquals("Group Friends created.", ((Widget) list.elements.elementAt(0)).getCaption());
		assertEquals(2, tabs.pageStacks.size());
		// swipes move between the tabs
		swipe(-40);
		assertSame(home, tabs.getCurPage2());
		swipe(40);
		assertSame(list, tabs.getCurPage2());
		// the page menu's first row (send 6600): the answer replaces this replaceable page in its tab
		key(Keys.leftSoftKey);
		key(game(Canvas.FIRE));
		Page home2 = next(list, "Home");
		assertEquals(0, tabs.stackIndex);
		// a link's page goes on top in the same tab; the right soft key goes back, then closes the tab
		focus(home2, indexOf(home2, "My files on the server"));
		key(game(Canvas.FIRE));
		next(home2, "My files");
		assertEquals(2, tabs.pageStacks.size());
		key(Keys.rightSoftKey);
		assertSame(home2, tabs.getCurPage2());
		key(Keys.rightSoftKey);
		assertSame(home, tabs.getCurPage2());
		assertEquals(1, tabs.pageStacks.size());
	}

	/** A quick double tap of DOWN: each press steps once, and the double tap (kind 4) steps twice more. */
	@Test
	public void bb_doubleTapOfDownStepsTwiceMore() throws Exception {
		Page home = MainCanvas.animator.getCurPage2();
		int was = home.selectedIndex;
		home.selectedIndex = indexOf(home, "Messenger");
		call("keyPressed", game(Canvas.DOWN), 0, false);
		call("keyReleased", game(Canvas.DOWN), 0, false);
		key(game(Canvas.DOWN));
		assertEquals(indexOf(home, "Refresh the line above"), home.selectedIndex);
		home.selectedIndex = was;
	}

	static void swipe(int dx) throws Exception {
		call("pointerPressed", 88, 100, true);
		Thread.sleep(100);
		call("pointerDragged", 88 + dx, 100, true);
		call("pointerReleased", 88 + dx, 100, true);
		Thread.sleep(300);
	}

	@Test
	public void c_packetsActOnThePage() throws Exception {
		PageStack tabs = MainCanvas.animator;
		final Page home = Phone.waitForPage("Home");
		// 400: the page's image arrived
		assertNotNull(((Widget) home.elements.elementAt(2)).image);
		// 68: a popup menu at the link; its row asks for 67, which replaces the statistics line
		final Widget stats = home.findById(101);
		focus(home, home.elements.indexOf(home.findById(102)));
		key(game(Canvas.FIRE));
		waitFor(6801, 1);
		until(() -> tabs.selectedItem != null && tabs.selectedItem.expanded);
		assertSame(home.findById(102), tabs.selectedItem.owner);
		key(game(Canvas.DOWN));
		key(game(Canvas.FIRE));
		waitFor(6701, 1);
		until(() -> stats != home.findById(101));
		// the profile form: text field, check box, drop-down choice, then the button (local 98)
		focus(home, home.elements.indexOf(home.findById(1)));
		key(game(Canvas.FIRE));
		TextInputBox box = (TextInputBox) Belrivex.display.getCurrent();
		box.setString("Neo");
		box.commandAction(TextInputBox.okCommand, box);
		focus(home, home.elements.indexOf(home.findById(3)));
		key(game(Canvas.FIRE));
		ChoiceScreen choice = (ChoiceScreen) Belrivex.display.getCurrent();
		((javax.microedition.lcdui.ChoiceGroup) choice.get(0)).setSelectedIndex(1, true);
		java.lang.reflect.Field ok = ChoiceScreen.class.getDeclaredField("ok");
		ok.setAccessible(true);
		choice.commandAction((javax.microedition.lcdui.Command) ok.get(choice), choice);
		assertEquals("away", home.findById(3).getCaption());
		focus(home, indexOf(home, "Save profile"));
		key(game(Canvas.FIRE));
		waitFor(6602, 1);
		until(() -> home.findById(100).getCaption().startsWith("Hello, Neo! "));
		assertTrue(home.findById(100).getCaption().startsWith("Hello, Neo! "));
		assertTrue(home.findById(100).getCaption().endsWith("Status: away."));
		// 70: an upload acknowledged; 71 ends the waiting state
		Phone.act(new int[] { 0, 0x15, 0x7E, 0, 0, 0, 1, 0, 0, 0, 1, 7 });
		waitFor(5502, 1);
		until(() -> MainCanvas.messages.size() == 1);
		Thread.sleep(500);
		assertFalse(Menu.cancelMode);
		key(Canvas.KEY_NUM1);
		Phone.act(new int[] { 1, 0x02, 0xBF, 0, 0, 0, 0, 0, 0, 0, 1 });
		waitFor(703, 1);
		until(() -> !Menu.cancelMode);
	}

	/** Slip M14: a menu with a separator sits on the bottom bar and a tap on a row picks that row. */
	@Test
	public void d_menuRowsUnderASeparatorAreTapped() throws Exception {
		MenuItem menu = new MenuItem("root");
		menu.addChild(new MenuItem("First", new byte[] { 1, 2, (byte) 0x9B }));
		menu.addChild(new MenuItem("-", null, false));
		menu.addChild(new MenuItem("Statistics", new byte[] { 0, 0x1A, 0x2D, 0, 0, 0, 0 }));
		MainCanvas.animator.setMenu(menu);
		int fh = MainCanvas.currentFontHeight();
		int top = Math.min(MainCanvas.height - MainCanvas.bottomBarHeight(), Menu.getAvailableHeight()) - (2 * fh + 5 + 4);
		int rowTop = top + 2 + fh + 5;
		int before = received(6701);
		key(Keys.leftSoftKey);
		tap(10, rowTop);
		waitFor(6701, before + 1);
		key(Keys.leftSoftKey);
		tap(10, rowTop + fh - 1);
		waitFor(6701, before + 2);
		// a menu shown at a point, beside its corner arrow (as 68 shows it): a tap at a row's right end
		menu = new MenuItem("root");
		menu.addChild(new MenuItem("Statistics", new byte[] { 0, 0x1A, 0x2D, 0, 0, 0, 0 }));
		menu.hasSubmenu = true;
		MainCanvas.animator.showMenuAt(menu, 20, 40);
		tap(field(menu, "menuX") + field(menu, "menuWidth") - 2, field(menu, "menuY") + 2 + fh / 2);
		waitFor(6701, before + 3);
	}

	static int field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(o);
	}

	/** A choice list at x 100 draws its rows inside itself, and a filter keeps its selection among the rows left. */
	@Test
	public void e_selectListDrawsItsRowsAndKeepsItsSelectionInTheFilter() throws Exception {
		SelectList list = new SelectList();
		list.addOption(1, "one");
		list.addOption(2, "two");
		list.addOption(3, "three");
		list.selectByValue(3);
		list.setFilter("o");
		list.setBounds(100, 0, 0, 160);
		assertEquals(2, list.getSelectedValue());
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, list.getHeight());
		list.paint(image.getGraphics());
		int w = list.getWidth() - 3, h = list.getHeight() - 3, ink = 0;
		int[] px = new int[w * h];
		image.getRGB(px, 0, w, 101, 1, w, h);
		for (int i = 0; i < px.length; i++)
			if ((px[i] & 0xFFFFFF) != (Palette.color(50) & 0xFFFFFF))
				ink++;
		assertTrue(ink > 0);
	}

	static final int NOTICE = 6401;
}
