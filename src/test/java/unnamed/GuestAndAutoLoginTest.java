package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.belrivex.mobile.Belrivex;

/**
 * Auto-login: with an id and password left in Options 2/3 by an earlier run, the program logs in at start without a
 * user action. Guest login (local 95) saves the guest account in Options 24/25 and logs in with it the next time.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuestAndAutoLoginTest {
	static int id;

	@BeforeClass
	public static void start() throws Exception {
		LoginTest.captureLog();
		// RMS lives in the emulator started by Phone.start, so what an earlier run leaves (the skin bundle, Options 2/3)
		// is stored as startApp reads the platform property, before it opens the skin and loads the settings.
		final Thread main = Thread.currentThread();
		Properties props = new Properties() {
			boolean done;

			public String getProperty(String key) {
				if (!done && Thread.currentThread() == main && Belrivex.instance != null && key.equals("microedition.platform")) {
					done = true;
					try {
						id = registerOnServer("Auto", "pw2");
						storeBundle(new java.io.File("stubs/server/bundle"), "");
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					RecordStorage.writeInt("Options", 2, id);
					RecordStorage.writeString("Options", 3, "pw2");
				}
				return super.getProperty(key);
			}
		};
		props.putAll(System.getProperties());
		System.setProperties(props);
		Phone.start();
	}

	@Test
	public void a_savedIdAndPasswordLogInAtStart() throws Exception {
		Phone.waitForPage("Home");
		LoginTest.waitForLog("logged in as Auto");
		assertEquals(id, Keys.accountId);
	}

	@Test
	public void b_guestAccountIsSavedAndUsedAgain() throws Exception {
		Page home = LoginTest.waitForNewPage(null, "Home");
		Phone.act(new int[] { 1, 0, 79 });
		Phone.act(new int[] { 1, 0, 95 });
		home = LoginTest.waitForNewPage(home, "Home");
		int guest = RecordStorage.readInt("Options", 24);
		assertTrue(guest < 0);
		assertEquals(Keys.accountName, RecordStorage.readString("Options", 25));
		LoginTest.waitForLog("[" + guest + "]    logged in as");
		Phone.act(new int[] { 1, 0, 79 });
		Phone.act(new int[] { 1, 0, 95 });
		LoginTest.waitForNewPage(home, "Home");
		assertEquals(guest, RecordStorage.readInt("Options", 24));
		assertEquals(guest, Keys.accountId);
	}

	/** Stores the bundle files as the 401 reply does. */
	static void storeBundle(java.io.File dir, String prefix) throws Exception {
		if (Belrivex.interfaceSkin == null)
			Belrivex.interfaceSkin = new InterfaceSkin("Interface");
		java.io.File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory())
				storeBundle(files[i], prefix + files[i].getName() + "/");
			else
				Belrivex.interfaceSkin.put((prefix + files[i].getName()).hashCode(),
						java.nio.file.Files.readAllBytes(files[i].toPath()), 0L, 1, false);
		}
		Belrivex.interfaceSkin.commit();
	}

	/** Registers name/password with the stand-in server (1702, as its registration form sends it); returns the id. */
	static int registerOnServer(String name, String password) throws Exception {
		Socket s = new Socket("127.0.0.1", Phone.port);
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.writeShort(1702);
		out.writeInt(4 + 2 + name.length() + 2 * (2 + password.length()) + 1);
		out.writeInt(0);
		out.writeUTF(name);
		out.writeUTF(password);
		out.writeUTF(password);
		out.writeBoolean(true);
		DataInputStream in = new DataInputStream(s.getInputStream());
		in.readShort();
		byte[] page = new byte[in.readInt()];
		in.readFully(page);
		s.close();
		String text = new String(page, "UTF-8");
		text = text.substring(text.indexOf("Id: ") + 4);
		return Integer.parseInt(text.substring(0, text.indexOf('\n')));
	}
}
