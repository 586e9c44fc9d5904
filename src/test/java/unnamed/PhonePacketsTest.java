package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/**
 * SMS invite and text (local 11/13) with report 69; the server packets that act on the phone (3 dial, 1001 open a
 * URL, 2 alert) and the framing both ways, through a server socket of the test; connection loss and reconnection,
 * and a re-login that does not repeat the first-login steps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhonePacketsTest {
	/**
	 * The registered user's number, reused by every later login.
	 */
	static int id;
	static Socket socket;
	/**
	 * The host value before b_ changed it, restored by c_.
	 */
	static String standIn;
	/** What the emulator was asked to open through platformRequest. */
	static final Vector requests = new Vector();

	@BeforeClass
	public static void start() throws Exception {
		LoginTest.captureLog();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				// Keeps only the text after the last space of each emulator message; b_ expects
				// that to be the requested tel: or http address.
				requests.addElement(text.substring(text.lastIndexOf(' ') + 1));
			}
		});
		Phone.start();
		id = LoginTest.register("Phone", "pw3");
		LoginTest.logIn(LoginTest.waitForNewPage(null, "Belrivex"), id, "pw3");
		Phone.waitForPage("Home");
	}

	@Test
	public void a_smsInviteAndTextAreSentAndReported() throws Exception {
		// Each entry is a two-string array of address and text, in the order sent.
		Vector sent = org.microemu.cldc.sms.Connection.sent;
		Page page = MainCanvas.animator.getCurPage2();
		Phone.act(new int[] { 1, 0, 10 });
		page = LoginTest.waitForNewPage(page, "Belrivex");
		((Widget) page.elements.elementAt(2)).setCaption("+71234567890");
		LoginTest.activate(page, "Отправить");
		LoginTest.waitForLog("SMS invitation sent to +71234567890");
		Phone.act(new int[] { 1, 0, 12 });
		page = LoginTest.waitForNewPage(page, "Belrivex");
		((Widget) page.elements.elementAt(2)).setCaption("+71234567890");
		((Widget) page.elements.elementAt(4)).setCaption("Hello");
		LoginTest.activate(page, "Отправить");
		LoginTest.waitForLog("SMS sent to +71234567890");
		for (int i = 0; i < 50 && sent.size() < 2; i++)
			Thread.sleep(100);
		// The invite goes to port 10000 of the number; the plain text goes to the bare number.
		assertArrayEquals(new String[] { "sms://+71234567890:10000", "Power up your Belrivex :)" }, (String[]) sent.elementAt(0));
		assertArrayEquals(new String[] { "sms://+71234567890", "Hello" }, (String[]) sent.elementAt(1));
	}

	@Test
	public void b_framingBothWaysAndServerPacketsDialOpenUrlAlert() throws Exception {
		// Backlog 1 on loopback: only the phone is expected to connect.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		standIn = Keys.host;
		Keys.host = "socket://127.0.0.1:" + server.getLocalPort();
		// Drops the current connection and waits until it is gone, so the next login dials the new
		// host.
		ConnectionManager.release();
		for (int i = 0; i < 50 && Navigator.connected; i++)
			Thread.sleep(100);
		Phone.act(new int[] { 1, 0, 79 });
		LoginTest.logIn(LoginTest.waitForNewPage(null, "Belrivex"), id, "pw3");
		// Accepted only after the login form is submitted, so the login frame is the first data on
		// the socket.
		socket = server.accept();
		server.close();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// A frame is a short type, an int length, then that many payload bytes.
		assertEquals(77, in.readShort());
		byte[] payload = new byte[in.readInt()];
		in.readFully(payload);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(expected);
		d.writeInt(id);
		d.writeUTF("pw3");
		// Copied as fixed bytes that the login payload must carry unchanged.
		d.write(new byte[] { 3, 0, 0, (byte) 193 });
		d.writeInt(7777);
		d.writeInt(Navigator.getSessionId());
		assertArrayEquals(expected.toByteArray(), payload);

		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		frame(out, 3, new Object[] { "+79990001122" });
		frame(out, 1001, new Object[] { "http://example.org/", new Byte((byte) 0) });
		frame(out, 2, new Object[] { "Note", "Text from the server" });
		// Waits for both platform requests and for the alert to be on screen, in whatever order
		// they arrive.
		for (int i = 0; i < 50 && !(Belrivex.display.getCurrent() instanceof Alert && requests.size() >= 2); i++)
			Thread.sleep(100);
		assertTrue(requests.contains("tel:+79990001122"));
		assertTrue(requests.contains("http://example.org/"));
		Alert alert = (Alert) Belrivex.display.getCurrent();
		assertEquals("Note", alert.getTitle());
		assertEquals("Text from the server", alert.getString());
		// Gives the screen back to the canvas so the following test's key input and pages reach
		// it.
		Belrivex.display.setCurrent(MainCanvas.instance);
	}

	@Test
	public void c_lossHidesSpinnerAndNextActionReconnects() throws Exception {
		// b_ never answered the 77, so the spinner must still be up; run alone, this fails.
		assertTrue("waiting for the 77 reply", Menu.cancelMode);
		socket.close();
		for (int i = 0; i < 50 && (Menu.cancelMode || Navigator.connected); i++)
			Thread.sleep(100);
		assertFalse(Menu.cancelMode);
		assertFalse(Navigator.connected);
		Keys.host = standIn;
		int connection = Keys.connectionId;
		Page old = MainCanvas.animator.getCurPage2();
		Phone.act(new int[] { 0, 0x19, 0xC8, 0, 0, 0, 0 });
		LoginTest.waitForNewPage(old, "Not logged in");
		// Each new connection raises the counter by exactly one.
		assertEquals(connection + 1, Keys.connectionId);
		// logging in again on the new connection only hides the spinner: no second 78
		Phone.act(new int[] { 1, 0, 79 });
		Page login = LoginTest.logIn(LoginTest.waitForNewPage(null, "Belrivex"), id, "pw3");
		LoginTest.waitForNewPage(login, "Home");
		// Equal indexes mean "<- 78" occurs at most once in the whole log.
		assertEquals(LoginTest.log.indexOf("<- 78"), LoginTest.log.lastIndexOf("<- 78"));
	}

	/** Writes a server frame: short type, int length, payload of UTF strings and bytes. */
	static void frame(DataOutputStream out, int type, Object[] fields) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		for (int i = 0; i < fields.length; i++) {
			// Fields must be String or Byte; any other type fails in the cast.
			if (fields[i] instanceof String)
				d.writeUTF((String) fields[i]);
			else
				d.writeByte(((Byte) fields[i]).byteValue());
		}
		out.writeShort(type);
		// The payload length, e.g. 14 for "+79990001122": a 2-byte UTF length plus 12 characters.
		out.writeInt(bytes.size());
		out.write(bytes.toByteArray());
		out.flush();
	}
}
