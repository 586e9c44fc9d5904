package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * A multi-line text input (page element type 17), edited like a TextFieldItem.
 */
public final class ContentBlock extends TextFieldItem {


	private byte rows = 3;
	private byte maxRows = 3;
	private TextItem textBlock;
	private TextItem placeholderBlock;


	public ContentBlock(Container parent) {
		super(parent);
	}


	public final void load(DataInputStream in) {
		try {
			byte tag = 0;
			// Tags are read until a zero byte. Unknown tags go to skipParam so the tags after them
			// still parse. Any exception ends parsing and skips createTextItems.
			while ((tag = in.readByte()) != 0) {
				switch (tag) {
					case 66:
						caption = in.readUTF();
						break;
					case 77:
						placeholder = in.readUTF();
						break;
					case 17:
						selectable = (in.readByte() & 1) != 0;
						break;
					case 22:
						rows = in.readByte();
						break;
					case 23:
						maxRows = in.readByte();
						break;
					case 36:
						maxSize = in.readShort();
						break;
					case 51:
						constraints = in.readInt();
						break;
					case 53:
						color = in.readInt();
						break;
					case 63:
						index = in.readInt();
						break;
					default:
						skipParam(tag, in);
				}
			}
			// The inner items are built only after every tag is read, because caption and placeholder
			// can arrive in any order.
			this.createTextItems();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Раскладка блока: ширина от x до правого края, высота по числу строк
	 */
	public final void setBounds(int x, int y, int step, int right) {
		super.setBounds(x, y, step, right);
		// Width runs from x to the given right edge. For example, x=10 and right=240 give 230.
		this.width = right - x;
		// The fallback height is rows lines plus 3 px padding on each side, e.g. 3 rows of a 16 px
		// font give 54. It is replaced by the measured text height when a text item exists.
		this.height = rows * MainCanvas.fontHeight(font) + 6;
		if (textBlock != null) {
			textBlock.setBounds(x + 3, y + 3, 0, this.width - 6);
			this.height = textBlock.measureRange(rows, maxRows) + 6;
		}
		if (placeholderBlock != null) {
			placeholderBlock.setBounds(x + 3, y + 3, 0, this.width - 6);
		}
	}


	public final void setCaption(String str) {
		int h0 = height;
		this.caption = str;
		this.height = rows * MainCanvas.fontHeight(font) + 6;
		textBlock = null;
		if (caption != null) {
			textBlock = new TextItem(caption);
			textBlock.setBounds(x + 3, y + 3, 0, width - 6);
			this.height = textBlock.measureRange(rows, maxRows) + 6;
		}
		// The parent is told to relayout only when the height actually changed.
		if (height != h0) {
			parent.updateScroll(this);
		}
	}


	private void createTextItems() {
		if (caption != null) {
			textBlock = new TextItem(caption);
		}
		if (placeholder != null) {
			placeholderBlock = new TextItem(placeholder);
		}
	}


	/**
	 * Получить ширину блока
	 */
	public final int getWidth() {
		return width;
	}


	/**
	 * Получить высоту блока
	 */
	public final int getHeight() {
		return height;
	}


	/**
	 * Отрисовка блока
	 */

	protected final void paintContent(Graphics g, boolean selected) {
		fillBackground(g, x, y, width, height, selected);
		drawBorder(g, x, y, width, height, selected);

		// Only one inner item is painted, and text wins over the second item. The clip is saved
		// and restored so the 3 px inset does not affect later painting.
		if (textBlock != null) {
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();

			g.setClip(x + 3, y + 3, width - 6, height - 6);
			textBlock.paint(g);

			g.setClip(cx, cy, cw, ch);

		} else if (placeholderBlock != null) {

			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();

			g.setClip(x + 3, y + 3, width - 6, height - 6);
			placeholderBlock.paint(g);
			g.setClip(cx, cy, cw, ch);

		}
	}


	/**
	 * Сдвиг блока по вертикали при скроллинге
	 */
	public final void moveY(int dy) {
		y += dy;
		if (textBlock != null) {
			textBlock.moveY(dy);
		}
		if (placeholderBlock != null) {
			placeholderBlock.moveY(dy);
		}
	}
}
