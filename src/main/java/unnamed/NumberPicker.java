/*
 * Shows a one-row strip of the numbers 1 to maxValue that wraps around, with value centred on
 * screen and selectedValue drawn filled. Keys and taps move value, and activating writes value
 * into the packet bytes and sends them. load fills the fields from a tagged stream. paintItems and
 * indexAt lay cells out the same way, measuring each cell with measureItem, so a tap maps to the
 * number drawn under it.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

public final class NumberPicker extends Widget {
	public NumberPicker(Container parent) {
		this.parent = parent;
	}
	
	/**
	 * value is the centred number, maxValue is the top of the 1..maxValue range, and selectedValue
	 * is the number loaded from the stream, which gets the filled style.
	 */
	private int value, maxValue, selectedValue;

	public final int getWidth() {
		return MainCanvas.width;
	}
	
	public final int getHeight() {
		return font.getHeight();
	}

	/**
	 * handleEvent passes keyOrX as action and actionOrY as key. Returns false when value stepped:
	 * decrementing from 1 gives maxValue, and incrementing past maxValue gives 1.
	 */
	private boolean advance(int action, int key) {
		if (key == 2 || action == 52) {
			value--;
			if (value <= 0) value = maxValue;
			return false;
		}
		if (key == 5 || action == 54) {
			value++;
			if (value > maxValue) value = 1;
			return false;
		}
		return true;
	}

	public final boolean handleEvent(InputEvent event) {
		switch (event.type) {
		case 7: // '\007'
			onPress(event.keyOrX, event.actionOrY);
			return false;
		case 4: // '\004'
			return false;
		case 8: // '\b'
			onRelease(event.keyOrX, event.actionOrY);
			return false;
		case 9: // '\t'
			onClick(event.keyOrX, event.actionOrY);
			return false;
		case 3: // '\003'
		case 5: // '\005'
			boolean stepped;
			// stepped is true when the event stepped the value, so activation happens only for an
			// event that did not step.
			if (!(stepped = !advance(event.keyOrX, event.actionOrY))
					&& (event.keyOrX == 53 || event.actionOrY == 8)) {
				activate();
				return true;
			}
			// Actions 2 and 5 count as consumed even after they stepped the value.
			if (event.actionOrY == 2 || event.actionOrY == 5) return true;
			return false;
		case 6: // '\006'
			// Type 6 is consumed only when it stepped the value.
			if (!advance(event.keyOrX, event.actionOrY)) return true;
			return false;
		}
		return false;
	}

	public final boolean isActionable() {
		return true;
	}

	public final void activate() {
		if ((this.data != null) && (this.data.length > 0)) try {
			if (this.data[0] == 0)
				MainCanvas.animator.start();
			// the last four bytes hold the offset where the value is written big-endian
			int i = (this.data[(this.data.length - 4)] << 24)
					| ((this.data[(this.data.length - 3)] & 0xFF) << 16)
					| ((this.data[(this.data.length - 2)] & 0xFF) << 8)
					| (this.data[(this.data.length - 1)] & 0xFF);
			// Example: 12 bytes ending in 0,0,0,3 give offset 3, and value 258 is written as
			// 0,0,1,2 into bytes 3 to 6. If the write fails, the catch skips the send.
			this.data[i] = ((byte) (this.value >> 24));
			this.data[(i + 1)] = ((byte) (this.value >> 16 & 0xFF));
			this.data[(i + 2)] = ((byte) (this.value >> 8 & 0xFF));
			this.data[(i + 3)] = ((byte) (this.value & 0xFF));
			NetworkClient.onPacket(this.data);
		} catch (Exception localException) {
		}
	}

	/**
	 * Reads tag and value pairs until a zero tag. Unknown tags go to skipParam so that later tags
	 * stay aligned.
	 */
	public final void load(DataInputStream stream) {
		try {
			byte tag;
			while ((tag = stream.readByte()) != 0) {
				switch (tag) {
					case 84:
						this.data = readBytes(stream);
						break;
					case 77:
						this.hint = stream.readUTF();
						break;
					case 50:
						maxValue = stream.readInt();
						break;
					case 63:
						this.index = stream.readInt();
						break;
					case 51:
						value = stream.readInt();
						// selectedValue keeps the loaded number, while value later moves with
						// input.
						selectedValue = value;
						break;
					case 17:
						selectable = ((stream.readByte() & 0x1) != 0);
						break;
					default:
						skipParam(tag, stream);
						break;
				}
			}
			// Clears any tap highlight, but only when the whole stream was read.
			highlightIndex = -1;
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	public final void paint(Graphics g) {
		paintItems(g, false);
	}

	public final void paintFocused(Graphics g) {
		paintItems(g, true);
	}

	/**
	 * Each cell is the text width plus 10 px of padding, so numbers with more digits get wider
	 * cells.
	 */
	private int measureItem(int number) {
		return 10 + font.stringWidth(number + "");
	}

	private void paintItem(Graphics g, int number,
			int left, int top, int textY, int cellWidth) {
		String str = Integer.toString(number);
		int color=Palette.color(16);
		if (number == selectedValue) {
			g.setColor(Palette.color(5));
			g.fillRect(left, top + 1, cellWidth, font.getHeight() - 1);
			color=Palette.color(50);
		} else {
			g.setColor(Palette.color(60));
			g.drawRect(left - 1, top, cellWidth, font.getHeight());
		}
		// Centres the text: a 30 px cell holding 14 px of text starts it 8 px from the left.
		int x = left + (cellWidth - font.stringWidth(str)) / 2;
		MainCanvas.drawTextColor(g, x, textY, str, color);
	}

	/**
	 * Draws the centred value's cell and the cells to its right, wrapping after maxValue, until
	 * past the screen width. It then draws leftwards from value-1 until the left edge reaches 0.
	 */
	private void paintItems(Graphics g, boolean focused) {
		g.setFont(font);
		int i = value, k = -1, m = 0;
		int n = measureItem(i);
		int i1 = MainCanvas.width / 2 - n / 2;
		int i2 = value;
		g.setColor(0xe3e3e3);
		g.fillRect(i1, y + 1, n, font.getHeight() - 1);
		while (i1 < MainCanvas.width) {
			if (highlightIndex == i2) {
				g.setColor(0xe3e3e3);
				g.fillRect(i1, y + 1, n, font.getHeight() - 1);
			}
			paintItem(g, i2, i1, y, y, n);
			// The position of the selected number is recorded. When a small range repeats across
			// the strip, the last copy drawn is kept.
			if (i2 == selectedValue) {
				m = i1;
				k = n;
			}
			i1 += n;
			if (++i2 > maxValue) i2 = 1;
			n = measureItem(i2);
		}
		int i3 = value, i4 = measureItem(i3), i5 = MainCanvas.width / 2 - i4
				/ 2;
		do {
			if (--i3 <= 0) i3 = maxValue;
			int i6 = measureItem(i3);
			i5 -= i6;
			if (highlightIndex == i3) {
				g.setColor(0xe3e3e3);
				g.fillRect(i5, y + 1, i6, font.getHeight() - 1);
			}
			paintItem(g, i3, i5, y, y, i6);
			if (i3 == selectedValue) {
				m = i5;
				k = i6;
			}
		} while (i5 > 0);
		// Redraws the selected cell 1 px wider on top so its fill covers the neighbouring
		// outlines. It is skipped when the number is not on screen.
		if (k > 0) paintItem(g, selectedValue, m - 1, y, y, k + 1);
		if (focused) g.setColor(Palette.color(43));
		else g.setColor(Palette.color(60));
		g.drawRect(-1, y, MainCanvas.width + 2, font.getHeight());
	}

	/**
	 * Only y is checked, since the strip spans the full screen width.
	 */
	public final boolean contains(int x, int y) {
		return (y >= this.y) && (y < this.y + font.getHeight());
	}

	private int highlightIndex;

	public final void onPress(int x, int y) {
		highlightIndex = indexAt(x);
	}

	public final void onRelease(int x, int y) {
		highlightIndex = indexAt(x);
	}

	/**
	 * Tapping the centred number activates it. Tapping any other number only centres it, without
	 * sending.
	 */
	public final void onClick(int x, int y) {
		highlightIndex = -1;
		int i = indexAt(x);
		if (value == i) activate();
		else value = i;
	}

	/**
	 * Example: a 240 px screen with every cell 17 px puts value 5 at 112 to 129. x = 150 steps
	 * right to 146 with 6, then to 163 with 7, so it returns 7.
	 */
	private int indexAt(int x) {
		int i = value, j = measureItem(i);
		int k = (MainCanvas.width >> 1) - (j >> 1);
		if (x > k && x < k + j) return i;

		if (x > k) {
			k += j;
			while (k < x) {
				if (++i > maxValue) i = 1;
				j = measureItem(i);
				k += j;
			}
			return i;
		}
		for (;;) {
			if (--i <= 0) i = maxValue;
			k -= measureItem(i);
			if (k <= x) break;
		}
		return i;
	}
}
