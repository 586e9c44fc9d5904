package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the record stores the start reads: "Options" by index, the skin bundle ("Interface")
 * by name, and the image cache ("Cache") across a restart.
 */
public class StoresTest {
	@BeforeClass
	public static void emulator() throws Exception {
		Emulator.start();
	}

	static byte[] bundleFile(String name) throws Exception {
		File file = new File("stubs/server/bundle/" + name);
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		in.read(data);
		in.close();
		return data;
	}

	@Test
	public void optionsRecordsBelowAWrittenIndexReadAsNotSet() {
		RecordStorage.writeInt("Options", 23, 2);
		assertEquals(2, RecordStorage.readInt("Options", 23));
		assertEquals(-1, RecordStorage.readInt("Options", 12));
		assertEquals(-1, RecordStorage.readShort("Options", 4));
		assertNull(RecordStorage.readString("Options", 12));
	}

	@Test
	public void bundleEntriesAreReadByNameAtTheNextStart() throws Exception {
		InterfaceSkin skin = new InterfaceSkin("Interface");
		skin.reserve(2 * 24);
		skin.put("splash.png".hashCode(), bundleFile("white.png"), 0L, 1, false);
		skin.put("s0.amr".hashCode(), bundleFile("s0.amr"), 0L, 1, false);
		skin.commit();
		// A second bundle replaces an entry of the same name.
		skin.reserve(24);
		skin.put("splash.png".hashCode(), bundleFile("splash.png"), 0L, 1, false);
		skin.commit();

		InterfaceSkin next = new InterfaceSkin("Interface");
		assertTrue(next.hasEntry("s0.amr".hashCode()));
		assertArrayEquals(bundleFile("s0.amr"), next.readResource("s0.amr".hashCode(), false));
		assertArrayEquals(bundleFile("splash.png"), next.readResource("splash.png".hashCode(), false));
		assertNotNull(next.getImage("splash.png"));
		// A name not in the bundle is looked up in the jar.
		assertNotNull(next.getImage("comm/Belrivex/message.png"));
	}

	@Test
	public void cachedImagesComeBackAfterARestartPastSixteen() throws Exception {
		ImageCache cache = ImageCache.get();
		byte[] png = bundleFile("white.png");
		for (int i = 0; i < 20; i++)
			cache.storeBytes(("srv/img" + i + ".png").hashCode(), png);
		Thread.sleep(1500);

		Constructor c = ImageCache.class.getDeclaredConstructor(new Class[0]);
		c.setAccessible(true);
		ImageCache restarted = (ImageCache) c.newInstance(new Object[0]);
		for (int i = 0; i < 20; i++)
			assertNotNull("image " + i, restarted.load("srv/img" + i + ".png", null));
	}

	/** A cache store holding its header without the blocks (as a store that filled up leaves it) keeps images in heap. */
	@Test
	public void aCacheStoreWhoseBlocksCannotBeReadLoadsNothingFromIt() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("Cache", true);
		rs.closeRecordStore();
		RecordStore.deleteRecordStore("Cache");
		rs = RecordStore.openRecordStore("Cache", true);
		rs.addRecord(new byte[] { 16, 0, 0, 0, 0 }, 0, 5);
		Constructor c = ImageCache.class.getDeclaredConstructor(new Class[0]);
		c.setAccessible(true);
		try {
			assertNull(((ImageCache) c.newInstance(new Object[0])).load("srv/none.png", null));
		} finally {
			rs.closeRecordStore();
			RecordStore.deleteRecordStore("Cache");
		}
	}
}
