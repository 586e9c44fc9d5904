/*
 * Keeps an active tab index and an onTitles flag that decides whether focus sits on the title row
 * or inside the active block. setBounds lays out the title row and then only the active block
 * below it, so the widget's height follows whichever tab is shown. Events reach the active block
 * first unless the titles hold focus, and what the block declines becomes tab switching or moving
 * between titles and block. A switch resets the canvas transition and asks the parent chain to
 * refresh.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * A row of tab titles over one block per tab (the settings page). Only the active tab's block is
 * laid out, painted and given focus and events; LEFT and RIGHT (or a tap on a title) switch tabs.
 * findById searches every block, so a form can read all its fields whichever tab is shown.
 */
public final class TabNames extends Widget implements Container {
	private final String[] titles;
	private final Vector blocks = new Vector();
	private int active = 0;
	/**
	 * True when focus is on the title row rather than inside the active block; paintTabs,
	 * handleEvent and getSelectedElement all read it.
	 */
	private boolean onTitles = false;

	public TabNames(String[] titles) {
		this.titles = titles;
	}

	/** Adds the block of the next tab. */
	public final void addComponent(Widget block) {
		block.parent = this;
		blocks.addElement(block);
	}

	private Widget activeBlock() {
		// A tab that has a title but no added block gives null, and every caller then skips the
		// block part.
		return active < blocks.size() ? (Widget) blocks.elementAt(active) : null;
	}

	private int titleHeight() {
		// With a font height of 16 this gives 16 + 4 + 2 = 22 px.
		return MainCanvas.currentFontHeight() + MainCanvas.currentFontHeight() / 4 + 2;
	}

	private void switchTo(int tab) {
		// Out-of-range and same-tab requests are ignored, so LEFT on the first tab is still
		// consumed by handleEvent but changes nothing.
		if (tab >= 0 && tab < titles.length && tab != active) {
			active = tab;
			onTitles = true;
			MainCanvas.resetTransition();
			refresh();
		}
	}

	/** Made in code only (settings page), never read from a page stream. */
	public final void load(DataInputStream in) {
	}

	public final void setBounds(int left, int top, int step, int right) {
		super.setBounds(left, top, step, right);
		width = right - left;
		height = titleHeight();
		Widget block = activeBlock();
		if (block != null) {
			// The block starts under the title row, and a 2 px gap follows it: a 22 px title row
			// and a 100 px block give a height of 124.
			block.setBounds(left, top + height, 0, right);
			height += block.getHeight() + 2;
		}
	}

	public final void moveY(int deltaY) {
		super.moveY(deltaY);
		Widget block = activeBlock();
		if (block != null) {
			// The active block is laid out again at the moved position instead of being shifted,
			// and hidden blocks are left where they were.
			block.setBounds(x, y + titleHeight(), 0, x + width);
		}
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final boolean isActionable() {
		return true;
	}

	public final void paint(Graphics g) {
		paintTabs(g, false);
	}

	public final void paintFocused(Graphics g) {
		paintTabs(g, true);
	}

	private void paintTabs(Graphics g, boolean focused) {
		int h = titleHeight();
		// Integer division: 239 px over 3 tabs gives 79 px each, so the last 2 px of the row stay
		// unpainted.
		int tabWidth = width / titles.length;
		for (int i = 0; i < titles.length; i++) {
			int tx = x + i * tabWidth;
			g.setColor(Palette.color(i == active ? 50 : 54));
			g.fillRect(tx, y, tabWidth, h);
			// The highlighted border marks the active title only when the whole widget is focused
			// and focus is on the titles.
			g.setColor(Palette.color(i == active && focused && onTitles ? 22 : 14));
			g.drawRect(tx, y, tabWidth - 1, h - 1);
			MainCanvas.drawClippedText(g, tx + 4, y + (h - MainCanvas.fontHeight(MainCanvas.getFont(i == active))) / 2,
					tabWidth - 8, titles[i], i == active, Palette.color(77));
		}
		Widget block = activeBlock();
		if (block != null) {
			if (focused && !onTitles) {
				block.paintFocused(g);
			} else {
				block.paint(g);
			}
		}
	}

	public final boolean handleEvent(InputEvent event) {
		Widget block = activeBlock();
		// Types 7 to 9 carry pointer coordinates in keyOrX and actionOrY; inside the title row
		// only type 7 switches tabs, and the other types there are swallowed.
		if (event.type >= 7 && event.type <= 9) {
			if (event.actionOrY < y + titleHeight()) {
				if (event.type == 7) {
					onTitles = true;
					// The tab comes from the tap position: width 240, 3 tabs and a tap 170 px in
					// give 170 * 3 / 240 = 2.
					switchTo((event.keyOrX - x) * titles.length / width);
				}
				return true;
			}
			onTitles = false;
			return block != null && block.handleEvent(event);
		}
		// Taken before the block handles the event, so the UP branch below can tell whether the
		// block moved its own focus.
		Widget focused = getSelectedElement();
		if (!onTitles && block != null && block.handleEvent(event)) {
			return true;
		}
		if (event.type == 1) {
			// Canvas LEFT is 2 and RIGHT is 5; UP (1) and DOWN (6) are tested below.
			if (event.actionOrY == 2) {
				switchTo(active - 1);
				return true;
			}
			if (event.actionOrY == 5) {
				switchTo(active + 1);
				return true;
			}
			// DOWN from the titles enters the block; UP that the block cannot take (its focus stays)
			// returns to the titles.
			if (event.actionOrY == 6 && onTitles && block instanceof Container && block.isActionable()) {
				onTitles = false;
				((Container) block).selectFirstVisible();
				MainCanvas.resetTransition();
				return true;
			}
			if (event.actionOrY == 1 && !onTitles && focused == getSelectedElement()) {
				onTitles = true;
				MainCanvas.resetTransition();
				return true;
			}
		}
		return false;
	}

	public final boolean onTimer(long time) {
		Widget block = activeBlock();
		return block != null && block.onTimer(time);
	}

	public final Widget findById(int id) {
		for (int i = 0; i < blocks.size(); i++) {
			// Each block must be a Container here, including blocks of tabs that are not shown.
			Widget found = ((Container) blocks.elementAt(i)).findById(id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public final Widget getSelectedElement() {
		Widget block = activeBlock();
		if (onTitles || block == null) {
			return this;
		}
		return block instanceof Container ? ((Container) block).getSelectedElement() : block;
	}

	public final void selectFirstVisible() {
		// Only focus moves to the title row; the block keeps its own selection.
		onTitles = true;
	}

	public final void selectLastVisible() {
		Widget block = activeBlock();
		// Focus enters the block's last item only if the block is an actionable Container;
		// otherwise it stays on the titles.
		onTitles = !(block instanceof Container && block.isActionable());
		if (!onTitles) {
			((Container) block).selectLastVisible();
		}
	}

	public final void jumpToAnchor(MenuItem item) {
		Widget block = activeBlock();
		if (block instanceof Container) {
			((Container) block).jumpToAnchor(item);
		}
	}

	public final void refresh() {
		if (parent != null) {
			parent.refresh();
		}
	}

	public final void updateScroll(Widget child) {
		refresh();
	}

	public final boolean hitTest(int top, int bottom) {
		return parent == null || parent.hitTest(top, bottom);
	}

	public final int getContentWidth() {
		return parent != null ? parent.getContentWidth() : MainCanvas.width - 6;
	}

	public final int getPreferredHeight() {
		return parent != null ? parent.getPreferredHeight() : -1;
	}

	public final void close() {
		if (parent != null) {
			parent.close();
		}
	}

	public final void save(DataOutputStream out) throws IOException {
		Widget block = activeBlock();
		if (block != null) {
			// Only the active tab's block is written, so fields on the other tabs do not reach
			// this stream.
			block.save(out);
		}
	}
}
