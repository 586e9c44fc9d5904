/*
 * Starts the chat client and holds the app-wide shared state that other classes read through
 * public static fields. On a first start it copies JAD properties into Keys: the app name, the
 * server address and the reference id. It then builds its singletons in a fixed order, with the
 * canvas before the image cache and network objects, and steps the splash progress while the
 * resources load. Next it either shows the guest login, sends the saved session to the server, or
 * loads resources. After a pause, startApp only resumes and shows the canvas again, and shutdown
 * stops the workers before destroying.
 */
package ru.belrivex.mobile;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AudioRecorder;
import unnamed.BacklightController;
import unnamed.FormatList;
import unnamed.ResourceLoadScreen;
import unnamed.Packet;
import unnamed.ImageCache;
import unnamed.InterfaceSkin;
import unnamed.Keys;
import unnamed.Navigator;
import unnamed.NetworkClient;
import unnamed.Palette;
import unnamed.PhoneIdentity;
import unnamed.PopupMessage;
import unnamed.RecordStorage;
import unnamed.Smiles;
import unnamed.SplashScreen;
import unnamed.Borders;

public class Belrivex extends MIDlet {
	public static Belrivex instance;
	public static Display display;
	public static MainCanvas mainCanvas;
	public static InterfaceSkin interfaceSkin;
	public static ImageCache imageCache;

	private static boolean paused = false;
	public static AudioRecorder audioRecorder;

	public static short defaultSmileIndex = 193;
	private static String easterEgg;
	public static int refId;

	public static boolean loggedIn = false;
	public static boolean guestLogin = false;

	protected void startApp() {
		// If the Easter-Egg value is not numeric, parseInt throws and startApp stops here.
		easterEgg = getAppProperty("Easter-Egg");
		if (easterEgg == null) {
			refId = 7777;
		} else {
			refId = Integer.parseInt(easterEgg);
		}

		// read jad host and port
		Keys.appName = getAppProperty("MIDlet-Name");
		String build = getAppProperty("Build");
		if (build != null) {
			Keys.appName = Keys.appName + " #" + build;
		}

		String url = getAppProperty("URL");
		String port = getAppProperty("PORT");
		if (url != null && url.length() > 0) {
			Keys.host = "socket://" + url;
		} else {
			Keys.host = "socket://chat.example";
		}
		if (port != null && port.length() > 0) {
			Keys.host += ":" + port;
		} else {
			Keys.host += ":7777";
		}


		instance = this;
		display = Display.getDisplay(this);

		// check if this is first start or resume
		if (!paused) {
			long startTime = System.currentTimeMillis();

			Palette.load();

			Keys.phoneBrand = Borders.getPhoneBrand();
			// the brand's vendor light API (BacklightController): Siemens 4, Motorola 1, Nokia 3, Samsung 5; others MIDP's
			Keys.backlightType = new int[] {0, 4, 1, 3, 0, 5, 0}[Keys.phoneBrand];

			new BacklightController();

			// setup fonts
			MainCanvas.loadFonts();

			// load interface skin
			if (interfaceSkin == null) {
				interfaceSkin = new InterfaceSkin("Interface");
			}

			MainCanvas.loadSettings();

			// create canvas
			mainCanvas = new MainCanvas();
			display.setCurrent(mainCanvas);

			// wait for canvas paint to decide on screen size
			while (MainCanvas.width == 0) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}

			// Creating the cache opens its "Cache" record store and starts its worker thread.
			imageCache = ImageCache.get();
			PhoneIdentity.refresh();

			new NetworkClient();
			new Navigator();

			// The skin is looked up by the hashCode of the file name. The first screen is chosen
			// by whether a splash image is present.
			if (interfaceSkin.hasEntry("splash.png".hashCode())) {
				MainCanvas.setScreen(MainCanvas.createScreen(0));
			} else {
				MainCanvas.setScreen(new ResourceLoadScreen());
			}

			SplashScreen.setProgress(10);

			// skip push registration if the sms connection is already registered
			String[] conn = PushRegistry.listConnections(false);
			if (conn.length > 0) {
				for (int i = 0; i < conn.length; i++) {
					if (conn[i].startsWith("sms://:10000")) Keys.smsPush = false;
				}
			}

			SplashScreen.setProgress(20);

			// register for incoming sms push
			if (Keys.smsPush) {
				try {
					// The "*" filter accepts messages from any sender. A failed registration is
					// printed and startup goes on.
					PushRegistry.registerConnection("sms://:10000", "ru.belrivex.mobile.Belrivex", "*");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			SplashScreen.setProgress(30);

			// load images used for ui
			try {
				// A failure while loading UI images is ignored so that startup can continue.
				MainCanvas.loadImages();
			} catch (Exception ex) {
			}

			SplashScreen.setProgress(50);

			// load smiles and formats
			Smiles.load();
			Keys.formats = FormatList.load();

			SplashScreen.setProgress(60);

			// check for PIM support
			String pimVersion = System.getProperty("microedition.pim.version");
			// PIM is marked as supported only when the platform reports a non-empty version.
			if (pimVersion != null && pimVersion.length() > 0) {
				Keys.pimSupported = true;
			}

			SplashScreen.setProgress(80);

			SplashScreen.setProgress(85);
			MainCanvas.loadSound();

			SplashScreen.setProgress(90);

			SplashScreen.setProgress(95);

			audioRecorder = new AudioRecorder();


			SplashScreen.setProgress(99);

			Borders.pause(50);

			SplashScreen.setProgress(100);
			MainCanvas.overlay.refresh();

			// Reads stored option 27 to choose between the guest login and the saved account.
			if (RecordStorage.readBoolean("Options", 27)) {
				MainCanvas.overlay.refresh();
				MainCanvas.animator.start();
				PopupMessage.loadIcons();
				NetworkClient.showGuestLogin();
			} else {
				Keys.accountId = RecordStorage.readInt("Options", 2);
				Keys.accountName = RecordStorage.readString("Options", 3);
				// Resuming needs both a positive stored id and a stored name. Otherwise resources
				// load locally.
				if (Keys.accountId > 0 && Keys.accountName != null) {
					// send saved session data to server
					SplashScreen.setProgress(120);
					// The fields are written in this fixed order: id, name, two bytes, the default
					// smile index, refId, then the navigator's session id.
					Packet packet = new Packet((short) 77);
					packet.writeInt(Keys.accountId);
					packet.writeString(Keys.accountName);
					packet.writeByte((byte) 3);
					packet.writeByte((byte) 0);
					packet.writeShort(defaultSmileIndex);
					packet.writeInt(refId);
					packet.writeInt(Navigator.getSessionId());
					Navigator.send(packet);
					PopupMessage.loadIcons();
				} else {
					ResourceLoadScreen.loadResources();
					PopupMessage.loadIcons();
					// Each call to Smiles.load builds a new table and replaces the one loaded
					// earlier.
					Smiles.load();
					MainCanvas.overlay.refresh();
					MainCanvas.animator.start();
				}
			}

			// Measured before the splash wait, so the wait is not counted. The loop below then
			// holds startApp until at least 3000 ms after startTime. If loading took 1200 ms, it
			// waits about 1800 ms more.
			Keys.startupMillis = System.currentTimeMillis() - startTime;

			// wait for splash to finish
			while (startTime + 3000 > System.currentTimeMillis() || MainCanvas.width == 0) {
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
				}
			}

		} else {
			// Resume path: instance and display are already set, so only the canvas is shown
			// again.
			instance.resumeRequest();
			display.setCurrent(mainCanvas);
		}
	}

	protected void pauseApp() {
		// Only records the flag, so the next startApp takes the resume branch instead of
		// rebuilding everything.
		paused = true;
	}

	protected void destroyApp(boolean unconditional) {
		shutdown();
	}

	/**
	 * Closes the image cache and clears the record store first. It then sets the worker flags to
	 * false, releases the display and tells the system the MIDlet is destroyed.
	 */
	public final void shutdown() {
		imageCache.close();
		MainCanvas.clearRecordStore();

		Navigator.running = false;
		NetworkClient.running = false;
		BacklightController.stop();
		MainCanvas.stop();

		display.setCurrent(null);
		notifyDestroyed();
	}

	public static void pauseAll() {
		// Tells the system the MIDlet is now paused. The flag makes the next startApp resume
		// rather than reinitialise.
		instance.notifyPaused();

		display.setCurrent(null);
		paused = true;
	}

}
