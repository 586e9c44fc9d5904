package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * A titled box that folds its children away (the guest-login explanation). It starts folded;
 * FIRE or a tap on the title opens or closes it. While open, DOWN from the title moves the focus
 * into the children and the keys and taps go to them, as in a ComponentBlock.
 */
public final class CollapsiblePanel extends Widget implements Container {
	private final int padX;
	private final int padY;
	private String title = "";
	private final ComponentBlock block;
	private boolean expanded = false;
	private boolean onTitle = true;

	/**
	 * @param background fill colour; -1 (none) at the only caller, so none is drawn
	 * @param border frame colour; -1 (none) at the only caller, so none is drawn
	 * @param padX horizontal padding of the children
	 * @param padY vertical padding under the children
	 */
	public CollapsiblePanel(int background, int border, int padX, int padY) {
		this.padX = padX;
		this.padY = padY;
		block = new ComponentBlock(this);
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void addComponent(Widget child) {
		block.addComponent(child);
	}

	private int titleHeight() {
		return MainCanvas.currentFontHeight() + MainCanvas.currentFontHeight() / 4;
	}

	/** Opens or closes the panel; the page lays out again. */
	public final void activate() {
		expanded = !expanded;
		onTitle = true;
		MainCanvas.resetTransition();
		refresh();
	}

	/** Made in code only (guest login page), never read from a page stream. */
	public final void load(DataInputStream in) {
	}

	public final void setBounds(int left, int top, int step, int right) {
		super.setBounds(left, top, step, right);
		width = right - left;
		height = titleHeight();
		if (expanded) {
			block.setBounds(left + padX, top + height, 0, right - padX);
			height += block.getHeight() + padY;
		}
	}

	public final void moveY(int deltaY) {
		super.moveY(deltaY);
		if (expanded) {
			block.setBounds(x + padX, y + titleHeight(), 0, x + width - padX);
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
		paintPanel(g, false);
	}

	public final void paintFocused(Graphics g) {
		paintPanel(g, true);
	}

	private void paintPanel(Graphics g, boolean focused) {
		int h = titleHeight();
		boolean titleFocused = focused && (onTitle || !expanded);
		if (titleFocused) {
			g.setColor(Palette.color(56));
			g.fillRect(x, y, width, h);
		}
		int color = titleFocused ? Palette.color(57) : Palette.color(56);
		MainCanvas.drawClippedText(g, x + 2, y + (h - MainCanvas.currentFontHeight()) / 2, width - 4,
				(expanded ? "- " : "+ ") + title, false, color);
		if (expanded) {
			if (focused && !onTitle) {
				block.paintFocused(g);
			} else {
				block.paint(g);
			}
		}
	}

	public final boolean handleEvent(InputEvent event) {
		if (event.type >= 7 && event.type <= 9) {
			if (event.actionOrY < y + titleHeight()) {
				onTitle = true;
				if (event.type == 9) {
					activate();
				}
				return true;
			}
			onTitle = false;
			return expanded && block.handleEvent(event);
		}
		if (onTitle || !expanded) {
			if (event.type == 1 && event.actionOrY == 6 && expanded && block.isActionable()) {
				onTitle = false;
				block.selectFirstVisible();
				MainCanvas.resetTransition();
				return true;
			}
			return super.handleEvent(event);
		}
		Widget focused = block.getSelectedElement();
		if (block.handleEvent(event)) {
			return true;
		}
		// UP that the children cannot take (their focus stays) returns to the title.
		if (event.type == 1 && event.actionOrY == 1 && focused == block.getSelectedElement()) {
			onTitle = true;
			MainCanvas.resetTransition();
			return true;
		}
		return false;
	}

	public final boolean onTimer(long time) {
		return expanded && block.onTimer(time);
	}

	public final Widget findById(int id) {
		return block.findById(id);
	}

	public final Widget getSelectedElement() {
		return onTitle || !expanded ? this : block.getSelectedElement();
	}

	public final void selectFirstVisible() {
		onTitle = true;
	}

	public final void selectLastVisible() {
		onTitle = !expanded;
		if (expanded) {
			block.selectLastVisible();
		}
	}

	public final void jumpToAnchor(MenuItem item) {
		block.jumpToAnchor(item);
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
		return (parent != null ? parent.getContentWidth() : MainCanvas.width - 6) - 2 * padX;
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
		block.save(out);
	}
}
