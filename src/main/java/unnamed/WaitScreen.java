package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * Screen 5: a plain screen with the top bar and a line of text. It is shown while the settings
 * are saved (local command 40) and by a page of type 5; the right soft key returns to the page
 * browser.
 */
public final class WaitScreen extends Menu {
	private static final String TEXT = "Подождите...";

	public WaitScreen() {
		dirty = true;
	}

	public final void paint(Graphics g) {
		g.setColor(Palette.color(50));
		g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
		g.setColor(Palette.color(77));
		g.setFont(MainCanvas.getCurrentFont());
		g.drawString(TEXT, MainCanvas.width / 2, MainCanvas.height / 2, Graphics.HCENTER | Graphics.BASELINE);
		MainCanvas.drawTopBar(g, getStatusText());
		paintSoftKeys(g);
	}

	public final int getItemCount() {
		return 0;
	}

	protected final MenuItem createTitle() {
		return null;
	}

	protected final void setScrollPosition(int position) {
	}

	public final String getLeftLabel() {
		return null;
	}

	public final void onRightSoftKey() {
		MainCanvas.showAnimator();
	}
}
