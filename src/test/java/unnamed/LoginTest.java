package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.belrivex.mobile.MainCanvas;

/**
 * From the login page: the registration (1701) and forgotten-data (1713) links open the server's forms, and a log-in by
 * id and password (local 99 -> 77) fails with the server's text, then succeeds: reply text, 78, first page, keep-alive.
 * Also holds the helpers the other network job tests use.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
	/** Everything printed: the stand-in server logs each packet ("<- 78"), the client each one it sends. */
	static final StringBuffer log = new StringBuffer();
	static int id;

	@BeforeClass
	public static void start() throws Exception {
		captureLog();
		Phone.start();
	}

	@Test
	public void a_registrationAndForgottenDataLinksOpenServerPages() throws Exception {
		id = register("Tester", "pw1");
		Page login = waitForNewPage(null, "Belrivex");
		activate(login, "Забыли свои данные?");
		Page forgot = waitForNewPage(login, "Forgotten data");
		assertTrue(forgot.findById(1) instanceof TextFieldItem);
	}

	@Test
	public void b_wrongPasswordShowsErrorThenLogInShowsReplyAndFirstPage() throws Exception {
		Phone.act(new int[] { 1, 0, 79 });
		Page login = logIn(waitForNewPage(null, "Belrivex"), id, "bad");
		waitFor("Ошибка!", "Wrong password for id " + id + ".");
		login = logIn(waitForNewPage(login, "Belrivex"), id, "pw1");
		for (int i = 0; i < 100 && !(MainCanvas.getCurrentScreen() instanceof SplashScreen); i++)
			Thread.sleep(20);
		assertEquals("Welcome, Tester!", ((Widget) field(MainCanvas.getCurrentScreen(), "message")).getCaption());
		waitForNewPage(login, "Home");
		assertTrue(log.indexOf("<- 78") >= 0);
		for (int i = 0; i < 50 && !PhoneIdentity.identityConfirmed; i++)
			Thread.sleep(100);
		assertTrue("keep-alive 100 after 78", PhoneIdentity.identityConfirmed);
		assertEquals(id, RecordStorage.readInt("Options", 2));
		assertEquals("pw1", RecordStorage.readString("Options", 3));
	}

	// ---- helpers for the network job tests ----

	static void captureLog() {
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				log.append((char) b);
			}

			public void write(byte[] b, int off, int len) {
				out.write(b, off, len);
				log.append(new String(b, off, len));
			}
		}, true));
	}

	/** Waits until the log holds text. */
	static void waitForLog(String text) throws InterruptedException {
		for (int i = 0; i < 100 && log.indexOf(text) < 0; i++)
			Thread.sleep(100);
		assertTrue("log has " + text, log.indexOf(text) >= 0);
	}

	/** Registers through the login page's link and the server's form; returns the new account id. */
	static int register(String name, String password) throws Exception {
		Page login = Phone.waitForPage("Belrivex");
		activate(login, "Регистрация");
		Page form = waitForNewPage(login, "Registration");
		form.findById(1).setCaption(name);
		form.findById(2).setCaption(password);
		form.findById(3).setCaption(password);
		((RadioButton) form.findById(4)).selected = true;
		activate(form, "Register");
		Page done = waitForNewPage(form, "Registration");
		String text = find(done, "Id: ").getCaption();
		activate(done, "Log in");
		return Integer.parseInt(text.substring(4, text.indexOf('\n')));
	}

	/** Fills the login page's id and password and presses "Подключиться"; returns that page. */
	static Page logIn(Page login, int id, String password) throws Exception {
		login.findById(1).setCaption("" + id);
		login.findById(2).setCaption(password);
		activate(login, "Подключиться");
		return login;
	}

	/** Waits for a current page other than old whose title contains title. */
	static Page waitForNewPage(Page old, String title) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Page page = MainCanvas.animator.getCurPage2();
			if (page != old && page != null && page.name != null && page.name.indexOf(title) >= 0)
				return page;
			Thread.sleep(100);
		}
		throw new AssertionError("no new page " + title + ", current: " + MainCanvas.animator.getCurPage2().name);
	}

	/** The page's element whose caption contains text. */
	static Widget find(Page page, String text) {
		for (int i = 0; i < page.elements.size(); i++) {
			Widget w = (Widget) page.elements.elementAt(i);
			if (w.getCaption() != null && w.getCaption().indexOf(text) >= 0)
				return w;
		}
		throw new AssertionError("no " + text + " on " + page.name);
	}

	/** Moves the focus to the element with this caption and presses it, as the user does. */
	static void activate(Page page, String caption) {
		Widget w = find(page, caption);
		page.selectedIndex = page.elements.indexOf(w);
		w.activate();
	}

	/** Waits for a popup with this title and text over the screen. */
	static void waitFor(String title, String text) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (int j = 0; j < MainCanvas.messages.size(); j++) {
				Object popup = MainCanvas.messages.elementAt(j);
				if (title.equals(field(popup, "title")) && text.equals(((Widget) field(popup, "text")).getCaption()))
					return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no popup " + title + ": " + text);
	}

	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
