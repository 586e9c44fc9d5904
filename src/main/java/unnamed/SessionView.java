package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * What the messenger screen (MessengerScreen) shows for a service: the login form (LoginView)
 * or the contact list (RosterScreen). Both paint the band at the top last, with drawOverlay.
 */
public abstract class SessionView {

	public abstract void paint(Graphics g);

	/**
	 * The top bar with the service title and, under it, the service strip: the previous, current
	 * and next service in the three slots of the header image.
	 */
	protected void drawOverlay(Graphics g) {
		int top = Menu.isCompact() ? 0 : MainCanvas.topBarHeight();
		if (!Menu.isCompact()) {
			MainCanvas.drawTopBar(g, Messenger.getTitle());
		}
		if (MainCanvas.headerImage == null) {
			return;
		}
		g.drawImage(MainCanvas.headerImage, 0, top, Graphics.TOP | Graphics.LEFT);
		int slot = Messenger.lastIndex;
		for (int i = 0; i < 3; i++) {
			String label = Messenger.serviceNames[Messenger.wrapIndex(i)];
			int textWidth = MainCanvas.textWidth(label, MainCanvas.getCurrentFont());
			int x = i * slot + (textWidth > slot - 2 ? 1 : (slot - textWidth) / 2);
			MainCanvas.drawClippedText(g, x, top, slot - 2, label, false,
					Palette.color(i == 1 ? 69 : 70));
		}
	}
}
