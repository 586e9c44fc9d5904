package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import ru.belrivex.mobile.MainCanvas;

/**
 * Test helper: starts the stand-in chat server (stubs/server) on a free port of 127.0.0.1 with a fresh state,
 * then the MIDlet itself in headless MicroEmulator with a JAD pointing at it. One phone per JVM (test class).
 */
public final class Phone {
	public static int port;
	public static File dir;
	/** MicroEmulator's device descriptor (a resource): it sets system properties such as microedition.platform. */
	public static String device = "org/microemu/device/default/device.xml";

	public static synchronized void start() throws Exception {
		if (dir != null)
			return;
		dir = File.createTempFile("phone", "");
		dir.delete();
		dir.mkdirs();
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		startServer();
		File jad = new File(dir, "test.jad");
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-Name: Belrivex\nMIDlet-1: Belrivex, , ru.belrivex.mobile.Belrivex\nBuild: 1\nURL: 127.0.0.1\nPORT: " + port + "\n");
		w.close();
		System.setProperty("user.home", dir.getPath());
		System.setProperty("microedition.pim.version", "1.0");
		System.setProperty("audio.encodings", "encoding=pcm&rate=8000&bits=8&channels=1");
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--device", device, "--propertiesjad", jad.getPath(),
				"--impl", "org.microemu.cldc.file.FileSystem", "ru.belrivex.mobile.Belrivex" });
	}

	/** Starts the stand-in server (again, after stopServer) on the same port and state. */
	public static void startServer() throws Exception {
		final String[] args = { "" + port, new File(dir, "server").getPath(), "stubs/server/bundle" };
		Thread t = new Thread() {
			public void run() {
				try {
					server.ChatServer.main(args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.setDaemon(true);
		t.start();
		Thread.sleep(300);
	}

	/** Waits up to 20 s for a page with this title (or whose text contains it) to be the current page. */
	public static Page waitForPage(String title) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Page page = MainCanvas.animator.getCurPage2();
			if (page != null && page.name != null && page.name.indexOf(title) >= 0)
				return page;
			Thread.sleep(100);
		}
		Page page = MainCanvas.animator.getCurPage2();
		throw new AssertionError("no page \"" + title + "\", current: " + (page == null ? null : page.name));
	}

	/** From the login page, logs in as a guest (local 95) and waits for the server's home page. */
	public static Page loginAsGuest() throws Exception {
		waitForPage("Belrivex");
		act(new int[] { 1, 0, 95 });
		return waitForPage("Home");
	}

	/** Asks the server for its home page (the page menu's "Home" row) and waits for the new page. */
	public static Page home() throws Exception {
		Page old = MainCanvas.animator.getCurPage2();
		act(new int[] { 0, 0x19, 0xC8, 0, 0, 0, 0 });
		return LoginTest.waitForNewPage(old, "Home");
	}

	/** Runs an action array as a widget or menu row of the program would. */
	public static void act(int[] action) {
		byte[] b = new byte[action.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) action[i];
		NetworkClient.onPacket(b);
	}
}
