package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.PushRegistryDelegate;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/**
 * The local jobs of the main screen after a guest login: help pages, library, tabs, history and
 * the main menu, minimise and resume, backlight, colour scheme and notifications.
 */
@FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class MainScreenTest {
	/** What the program registered with the push registry (MicroEmulator's own registry keeps nothing). */
	static final Vector pushed = new Vector();

	@Before
	public void noPopups() {
		MainCanvas.messages.removeAllElements();
	}

	@BeforeClass
	public static void start() throws Exception {
		ImplFactory.register(PushRegistryDelegate.class, Proxy.newProxyInstance(MainScreenTest.class.getClassLoader(),
				new Class[] { PushRegistryDelegate.class, org.microemu.microedition.Implementation.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("registerConnection"))
							pushed.addElement(args[0]);
						return m.getName().equals("listConnections") ? new String[0] : null;
					}
				}));
		Phone.device = "org/microemu/device/default/nokia.xml";
		Phone.start();
		Phone.loginAsGuest();
	}

	/** Text of the popup at this index of MainCanvas.messages. */
	static String popupText(int index) throws Exception {
		PopupMessage popup = (PopupMessage) MainCanvas.messages.elementAt(index);
		Field text = PopupMessage.class.getDeclaredField("text");
		text.setAccessible(true);
		return ((Widget) text.get(popup)).getCaption();
	}

	/** Presses and releases a key on the canvas, as the user does, and lets the event loop take it. */
	static void key(int keyCode) throws Exception {
		hold(keyCode, 0);
	}

	/** As key, with the key held down for ms (1500 or more is a long press). */
	static void hold(int keyCode, long ms) throws Exception {
		for (int i = 0; i < 2; i++) {
			Thread.sleep(i * ms);
			Method m = MainCanvas.class.getDeclaredMethod(i == 0 ? "keyPressed" : "keyReleased", new Class[] { int.class });
			m.setAccessible(true);
			m.invoke(MainCanvas.instance, new Object[] { new Integer(keyCode) });
		}
		Thread.sleep(400);
	}

	static void gameKey(int action) throws Exception {
		key(MainCanvas.instance.getKeyCode(action));
	}

	static String firstText(Page page) {
		return ((Widget) page.elements.elementAt(0)).getCaption();
	}

	@Test
	public void helpPagesKeepTheirTexts() throws Exception {
		Phone.act(new int[] { 1, 0, 96 });
		assertTrue(firstText(MainCanvas.animator.getCurPage2()).startsWith("\u041a\u0430\u043a \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c\u0441\u044f:"));
		Phone.act(new int[] { 1, 0, 35 });
		assertTrue(firstText(Phone.waitForPage("О Файл-Менеджере")).startsWith("Чтобы показать"));
		Phone.act(new int[] { 1, 0, 97 });
		Page page = Phone.waitForPage("Не можете войти?");
		assertTrue(firstText(page).startsWith("\u0412\u0435\u0440\u043e\u044f\u0442\u043d\u043e"));
		// With the bundle stored, the right soft key goes back to the login page.
		key(Keys.rightSoftKey);
		Phone.waitForPage("Belrivex");
	}

	@Test
	public void helpScreenFiveReturnsToThePages() throws Exception {
		MainCanvas.openScreen(5);
		assertTrue(MainCanvas.getCurrentScreen() instanceof WaitScreen);
		key(Keys.rightSoftKey);
		assertSame(MainCanvas.animator, MainCanvas.getCurrentScreen());
	}

	@Test
	public void libraryShowsTheLastBookAtItsPosition() throws Exception {
		// The server's home page is traced (tag 0x14), so the client keeps it as its offline book.
		Page read = Phone.home();
		for (int i = 0; i < 12; i++)
			gameKey(Canvas.DOWN);
		int position = read.scrollY;
		assertTrue(position > 0);

		Phone.act(new int[] { 1, 0, 35 });
		Phone.waitForPage("О Файл-Менеджере");
		Phone.act(new int[] { 1, 0, 51 });
		Page book = Phone.waitForPage("Home");
		assertNotSame(read, book);
		assertEquals(position, book.scrollY);
	}

	@Test
	public void mainMenuRowRunsItsAction() throws Exception {
		Phone.home();
		key(Keys.leftSoftKey);
		assertTrue(MainCanvas.animator.hasSelection());
		gameKey(Canvas.DOWN);
		gameKey(Canvas.DOWN);
		gameKey(Canvas.FIRE);
		Phone.waitForPage("Настройки");
	}

	@Test
	public void overlayListOfTheHomePageOpensOnALongPressOfLeft() throws Exception {
		Phone.home();
		hold(MainCanvas.instance.getKeyCode(Canvas.LEFT), 1600);
		assertTrue(MainCanvas.overlayVisible);
		// a press on its down arrow scrolls it by one row, not to its end
		ScrollList list = MainCanvas.overlay;
		for (int i = 0; i < 2; i++) {
			Method m = MainCanvas.class.getDeclaredMethod(i == 0 ? "pointerPressed" : "pointerReleased", int.class, int.class);
			m.setAccessible(true);
			m.invoke(MainCanvas.instance, list.x + 5, list.y + list.height - 2);
		}
		Thread.sleep(400);
		Field offset = ScrollList.class.getDeclaredField("scrollOffset");
		offset.setAccessible(true);
		assertEquals(-list.getSelectedElement().getHeight(), offset.getInt(list));
		// its rows are the page menu's: the third one opens the settings
		gameKey(Canvas.DOWN);
		gameKey(Canvas.DOWN);
		gameKey(Canvas.FIRE);
		Phone.waitForPage("Настройки");
		assertFalse(MainCanvas.overlayVisible);
	}

	/** Two quick taps of a direction key. */
	static void doubleTap(int action) throws Exception {
		int code = MainCanvas.instance.getKeyCode(action);
		for (int i = 0; i < 4; i++) {
			Method m = MainCanvas.class.getDeclaredMethod(i % 2 == 0 ? "keyPressed" : "keyReleased", new Class[] { int.class });
			m.setAccessible(true);
			m.invoke(MainCanvas.instance, new Object[] { new Integer(code) });
		}
		Thread.sleep(400);
	}

	@Test
	public void tabsAndHistory() throws Exception {
		Phone.home();
		Phone.act(new int[] { 1, 0, 35 });
		Page about = Phone.waitForPage("О Файл-Менеджере");
		Phone.act(new int[] { 1, 0, 96 });
		assertNotSame(about, MainCanvas.animator.getCurPage2());
		key(Keys.rightSoftKey);
		assertSame(about, MainCanvas.animator.getCurPage2());
		int tab = MainCanvas.animator.stackIndex;
		// the slide to the next tab ends, on a width that is no multiple of four too
		int width = MainCanvas.width;
		MainCanvas.width = width + 2;
		try {
			doubleTap(Canvas.RIGHT);
			Graphics g = Image.createImage(width + 2, MainCanvas.height).getGraphics();
			for (int i = 0; i < 8; i++)
				MainCanvas.animator.paint(g);
		} finally {
			MainCanvas.width = width;
		}
		Field slide = PageStack.class.getDeclaredField("slideOffset");
		slide.setAccessible(true);
		assertEquals(0, slide.getInt(MainCanvas.animator));
		assertEquals(tab + 1, MainCanvas.animator.stackIndex);
		doubleTap(Canvas.LEFT);
		assertSame(about, MainCanvas.animator.getCurPage2());
		// 76 with 3: back to the first page of the first tab.
		Phone.act(new int[] { 1, 0, 76, 0, 0, 0, 0, 3 });
		assertEquals(1, MainCanvas.animator.pageStacks.size());
		// 8 (the messenger's "main menu" row): back to the page browser.
		MainCanvas.openScreen(5);
		Phone.act(new int[] { 1, 0, 8 });
		assertSame(MainCanvas.animator, MainCanvas.getCurrentScreen());
	}

	@Test
	public void minimiseThenResume() throws Exception {
		Page page = MainCanvas.animator.getCurPage2();
		Phone.act(new int[] { 1, 0, 54 });
		Method startApp = Belrivex.class.getDeclaredMethod("startApp", new Class[0]);
		startApp.setAccessible(true);
		startApp.invoke(Belrivex.instance, new Object[0]);
		// Resumed, not started again: the same canvas and page are shown.
		assertSame(Belrivex.mainCanvas, Belrivex.display.getCurrent());
		assertSame(page, MainCanvas.animator.getCurPage2());
	}

	/** The Nokia platform (test resource nokia.xml) chose Nokia's light API at start. */
	@Test
	public void backlightFollowsTheVendorType() throws Exception {
		BacklightController.enabled = true;
		Belrivex.display.setCurrent(new Form("x"));
		MainCanvas.lastKeyTime = 0;
		Thread.sleep(400);
		assertEquals(BacklightController.getLevel(), com.nokia.mid.ui.DeviceControl.level);
		Belrivex.display.setCurrent(Belrivex.mainCanvas);
	}

	/** A popup's long hint ("5 - закрыть, любая клавиша - перейти") scrolls from frame to frame. */
	@Test
	public void longPopupHintScrolls() throws Exception {
		PopupMessage popup = new PopupMessage("Title", "Text", (byte) 5, null, null, (byte) 0);
		int[] first = pixels(popup), last = null;
		for (int i = 0; i < 10; i++)
			last = pixels(popup);
		assertFalse(Arrays.equals(first, last));
	}

	/** A key that comes before a new popup is first drawn goes to that popup. */
	@Test
	public void keyBeforeThePopupIsDrawnClosesIt() throws Exception {
		Thread.sleep(1100);
		MainCanvas.messages.addElement(new PopupMessage("Title", "Text", (byte) 1));
		key(Canvas.KEY_STAR);
		assertEquals(0, MainCanvas.messages.size());
	}

	/** A popup shows once both its images are there, and at once when its only image is cached. */
	@Test
	public void popupWaitsForItsImages() throws Exception {
		byte[] png = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/bundle/p0.png"));
		new PopupMessage("T", "x", (byte) -1, null, "t/icon.png", "t/picture.png");
		Belrivex.imageCache.deliver("t/picture.png".hashCode(), png);
		assertEquals(0, MainCanvas.messages.size());
		Belrivex.imageCache.deliver("t/icon.png".hashCode(), png);
		assertEquals(1, MainCanvas.messages.size());
		PopupMessage noIcon = new PopupMessage("T", "x", (byte) -1, null, "", "t/picture.png");
		assertSame(noIcon, MainCanvas.messages.lastElement());
	}

	/** Every screen that listens for the frame's tick gets it, also after one that asks for a repaint. */
	@Test
	public void everyListenerGetsTheTick() throws Exception {
		final int[] ticks = new int[2];
		Menu[] menus = new Menu[2];
		for (int i = 0; i < 2; i++) {
			final int n = i;
			MainCanvas.addListener(menus[i] = new Menu() {
				public boolean onTimer(long time) {
					return ++ticks[n] > 0;
				}
				public void paint(javax.microedition.lcdui.Graphics g) {}
				public int getItemCount() { return 0; }
				protected MenuItem createTitle() { return null; }
				protected void setScrollPosition(int pos) {}
			});
		}
		Thread.sleep(300);
		MainCanvas.removeListener(menus[0]);
		MainCanvas.removeListener(menus[1]);
		assertTrue(ticks[1] > 0);
	}

	/** One frame of the popup, drawn as the canvas draws it. */
	static int[] pixels(PopupMessage popup) {
		Image frame = Image.createImage(MainCanvas.width, MainCanvas.height);
		popup.paint(frame.getGraphics());
		int[] rgb = new int[MainCanvas.width * MainCanvas.height];
		frame.getRGB(rgb, 0, MainCanvas.width, 0, 0, MainCanvas.width, MainCanvas.height);
		return rgb;
	}

	@Test
	public void keySequenceCyclesTheColourScheme() throws Exception {
		int scheme = Palette.scheme;
		Image bar = MainCanvas.bottomBarImage;
		int[] keys = { Canvas.DOWN, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.UP };
		for (int i = 0; i < keys.length; i++)
			gameKey(keys[i]);
		assertEquals((scheme + 1) % 3, Palette.scheme);
		assertNotSame(bar, MainCanvas.bottomBarImage);
	}

	@Test
	public void notifications() throws Exception {
		assertTrue(pushed.contains("sms://:10000"));
		Field player = MainCanvas.class.getDeclaredField("player");
		player.setAccessible(true);
		Keys.soundEnabled = false;
		MainCanvas.playSound(1);
		assertEquals(null, player.get(null));
		Keys.soundEnabled = true;
		MainCanvas.playSound(1);
		assertNotNull(player.get(null));

		final Device device = DeviceFactory.getDevice();
		final Vector vibrations = new Vector();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Device.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (m.getName().equals("vibrate"))
							vibrations.addElement(args[0]);
						return m.invoke(device, args);
					}
				}));
		try {
			Keys.vibroEnabled = false;
			MainCanvas.vibrate();
			assertEquals(0, vibrations.size());
			Keys.vibroEnabled = true;
			MainCanvas.vibrate();
			assertEquals(1, vibrations.size());
		} finally {
			DeviceFactory.setDevice(device);
		}
	}
}
