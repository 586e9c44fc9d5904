package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.belrivex.mobile.MainCanvas;

/** Exit (local 53): the canvas loop ends at the end of its frame and the MIDlet shuts down. Own class: it ends the phone. */
public class ExitTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void exitShutsTheProgramDown() throws Exception {
		Phone.waitForPage("Belrivex");
		Phone.act(new int[] { 1, 0, 53 });
		Thread.sleep(500);
		assertFalse(MainCanvas.exitRequested);
		assertFalse(Navigator.running);
		assertFalse(NetworkClient.running);
	}
}
