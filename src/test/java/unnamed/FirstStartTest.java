package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.belrivex.mobile.Belrivex;

/** First start: the skin bundle is asked for (401) and stored, then the login page is shown; no book is kept yet. */
public class FirstStartTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void bundleIsStoredAndLoginPageShown() throws Exception {
		Page login = Phone.waitForPage("Belrivex");
		assertTrue(Belrivex.interfaceSkin.hasEntry("smiles/be.png".hashCode()));
		assertNotNull(Belrivex.interfaceSkin.getImage("splash.png"));
		assertNotNull(login.findById(1));
		assertNotNull(login.findById(2));
		// nothing kept for offline reading yet: the library shows its text page
		Phone.act(new int[] { 1, 0, 51 });
		Phone.waitForPage("Библиотека");
	}
}
