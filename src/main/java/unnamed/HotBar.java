package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Artwork of the touch hot bar, loaded from the jar file /hotbar.png on devices with pointer
 * events only.
 */
public final class HotBar {
	public static Image image;

	private HotBar() {
	}
}
