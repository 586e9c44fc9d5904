package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings are saved to and read back from the "Options" store by index. */
public class RecordStorageTest {
	@BeforeClass
	public static void emulator() throws Exception {
		Emulator.start();
	}

	@Test
	public void valuesComeBackUnderTheirIndex() {
		RecordStorage.writeInt("Options", 23, 2);
		RecordStorage.writeString("Options", 3, "secret");
		RecordStorage.writeBoolean("Options", 9, true);
		assertEquals(2, RecordStorage.readInt("Options", 23));
		assertEquals("secret", RecordStorage.readString("Options", 3));
		assertEquals(true, RecordStorage.readBoolean("Options", 9));
		// The pad records in between read as "not set".
		assertEquals(-1, RecordStorage.readInt("Options", 12));
		assertNull(RecordStorage.readString("Options", 12));
	}
}
