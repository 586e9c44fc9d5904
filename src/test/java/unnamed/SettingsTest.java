package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.belrivex.mobile.MainCanvas;

/** Settings (local 52, saved by local 40) are written to "Options" and take effect again at the next start. */
public class SettingsTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.loginAsGuest();
	}

	@Test
	public void savedSettingsSurviveARestart() throws Exception {
		Phone.act(new int[] { 1, 0, 52 });
		Page page = Phone.waitForPage("Настройки");
		((SelectItem) page.findById(1)).setSelectedIndex(1);
		((RadioButton) page.findById(2)).selected = false;
		((RadioButton) page.findById(5)).selected = true;
		((RadioButton) page.findById(6)).selected = true;
		((SelectItem) page.findById(11)).setSelectedIndex(4);
		MainCanvas.messages.removeAllElements();
		Phone.act(new int[] { 1, 0, 40 });
		assertEquals("Настройки сохранены!", MainScreenTest.popupText(0));

		// A restart: the fields go back to their defaults and the start reads "Options" again.
		int left = Keys.leftSoftKey;
		Keys.leftSoftKey = 0;
		BacklightController.enabled = true;
		MainCanvas.setFontSize((short) 0);
		Keys.soundEnabled = false;
		Keys.vibroEnabled = false;
		Keys.scrollSpeed = 0;
		MainCanvas.loadSettings();
		assertEquals(3, MainCanvas.getFontSize()); // M3: written as a short, read as a short
		assertTrue(Keys.vibroEnabled); // M4: read back at all
		assertTrue(Keys.soundEnabled);
		assertFalse(BacklightController.enabled);
		assertEquals(left, Keys.leftSoftKey);
		assertEquals(Keys.scrollSpeeds[4], Keys.scrollSpeed);
	}

	@Test
	public void settingsOpenAndSaveWhileTheMessengerShowsItsLoginForm() throws Exception {
		Phone.act(new int[] { 1, 0, 80, 0, 0, 0, 0, 0, 0, 0, 1 });
		assertTrue(Messenger.getCurrentSession() instanceof LoginView);
		MainCanvas.messages.removeAllElements();
		Phone.act(new int[] { 1, 0, 52 });
		Phone.waitForPage("Настройки");
		Phone.act(new int[] { 1, 0, 40 });
		assertEquals("Настройки сохранены!", MainScreenTest.popupText(0));
	}
}
