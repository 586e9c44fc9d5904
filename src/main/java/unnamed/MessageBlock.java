package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * A framed block of the chat view that groups the widgets of consecutive messages under a label
 * (who wrote them). Its caption is the quote of its messages; activating it sends its action.
 */
public final class MessageBlock extends Widget {
	private final Vector children = new Vector();
	private final int frameColor, focusColor;
	private final int padX, padY;
	private String label;
	private boolean bold;
	/** Draw the label above the children. */
	public boolean showLabel = false;

	/**
	 * @param frameColor colour of the frame
	 * @param focusColor fill while focused
	 * @param padX, padY space between the frame and the content
	 */
	public MessageBlock(int frameColor, int focusColor, int padX, int padY) {
		this.frameColor = frameColor;
		this.focusColor = focusColor;
		this.padX = padX;
		this.padY = padY;
	}

	public final void setBold(boolean bold) {
		this.bold = bold;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final void addChild(Widget child) {
		children.addElement(child);
	}

	public final void load(DataInputStream stream) {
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

	private int labelHeight() {
		return showLabel && label != null ? MainCanvas.getFont(bold).getHeight() : 0;
	}

	/** Lays the children out one under another inside the frame, from x to the right edge. */
	public final void setBounds(int x, int y, int rowHeight, int right) {
		super.setBounds(x, y, rowHeight, right);
		width = right - x;
		int bottom = y + padY + labelHeight();
		for (int i = 0; i < children.size(); i++) {
			Widget child = (Widget) children.elementAt(i);
			child.updateFont();
			child.setBounds(x + padX, bottom, 0, right - padX);
			bottom = child.getY() + child.getContentHeight();
		}
		height = bottom + padY - y;
	}

	public final void moveY(int deltaY) {
		super.moveY(deltaY);
		for (int i = 0; i < children.size(); i++) {
			((Widget) children.elementAt(i)).moveY(deltaY);
		}
	}

	public final void paint(Graphics g) {
		if (showLabel && label != null) {
			MainCanvas.drawClippedText(g, x + padX, y + padY, width - 2 * padX, label, bold, color);
		}
		for (int i = 0; i < children.size(); i++) {
			((Widget) children.elementAt(i)).paint(g);
		}
		g.setColor(frameColor);
		g.drawRect(x, y, width - 1, height - 1);
	}

	public final void paintFocused(Graphics g) {
		g.setColor(focusColor);
		g.fillRect(x, y, width, height);
		paint(g);
	}
}
