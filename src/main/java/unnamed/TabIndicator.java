package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * The tab row of the page browser, under the top bar: the number of the current tab among all
 * tabs, with arrows (ltabarr.png, rtabarr.png) where a neighbour exists. A tap on the left or
 * right third of the row switches to the previous or next tab.
 */
public final class TabIndicator {
	private static int count;
	private static int current;

	private TabIndicator() {
	}

	public static void setPosition(int stackCount, int stackIndex) {
		count = stackCount;
		current = stackIndex;
	}

	private static int top() {
		return MainCanvas.animator.computeSoftKeyHeight();
	}

	private static int rowHeight() {
		return MainCanvas.currentFontHeight() + MainCanvas.currentFontHeight() / 4;
	}

	public static void paint(Graphics g) {
		int y = top();
		int h = rowHeight();
		g.setClip(0, y, MainCanvas.width, h);
		g.setColor(Palette.color(54));
		g.fillRect(0, y, MainCanvas.width, h);
		g.setColor(Palette.color(14));
		g.drawLine(0, y + h - 1, MainCanvas.width, y + h - 1);
		if (current > 0 && MainCanvas.leftTabArrowImage != null) {
			g.drawImage(MainCanvas.leftTabArrowImage, 2, y + h / 2, Graphics.LEFT | Graphics.VCENTER);
		}
		if (current < count - 1 && MainCanvas.rightTabArrowImage != null) {
			g.drawImage(MainCanvas.rightTabArrowImage, MainCanvas.width - 2, y + h / 2, Graphics.RIGHT | Graphics.VCENTER);
		}
		String text = (current + 1) + " / " + count;
		g.setColor(Palette.color(77));
		g.setFont(MainCanvas.getCurrentFont());
		g.drawString(text, MainCanvas.width / 2, y + (h - MainCanvas.currentFontHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
		g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
	}

	/**
	 * Consumes only a press inside the tab row while the page browser shows tabs and no menu is
	 * open; everything else is left to the caller.
	 */
	public static boolean handleEvent(InputEvent event) {
		PageStack stack = MainCanvas.animator;
		if (event.type != 7 || stack.pageStacks.size() == 0 || stack.hasSelection()
				|| (stack.selectedItem != null && stack.selectedItem.expanded)) {
			return false;
		}
		int y = top();
		if (event.actionOrY < y || event.actionOrY >= y + rowHeight()) {
			return false;
		}
		if (event.keyOrX < MainCanvas.width / 3) {
			stack.onHide();
		} else if (event.keyOrX > MainCanvas.width * 2 / 3) {
			stack.onShow();
		}
		return true;
	}
}
