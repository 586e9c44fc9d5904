package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.MainCanvas;

/**
 * A drop-down choice (page element type 5): a box showing the chosen option; activating it opens
 * a ChoiceScreen with the options. The caption and the selected index always agree.
 *
 * Stream tags (read until tag 0, unknown tags skipped by Widget.skipParam):
 * 0x11 b inline (bit 0) · 0x3F i id · 0x43 U title (shown while nothing is chosen) ·
 * 0x42 U caption (the chosen option) · 0x33 i selected index (used when no caption is sent) ·
 * 0x4D U hint · 0x61 int count + UTFs options. A form writes the caption as UTF ("" for none).
 */
public final class SelectItem extends Widget {
	private String title;
	private String[] options = new String[0];
	private int selectedIndex = 0;

	public SelectItem(Container parent) {
		super(parent);
	}

	public SelectItem(String title, String caption, int flags, String[] options) {
		this.title = title;
		if (options != null) {
			this.options = options;
		}
		if (caption != null) {
			setCaption(caption);
		}
	}

	public final void load(DataInputStream in) {
		try {
			byte tag;
			String value = null;
			int chosen = 0;
			while ((tag = in.readByte()) != 0) {
				switch (tag) {
					case 0x11:
						selectable = (in.readByte() & 1) != 0;
						break;
					case 0x3F:
						index = in.readInt();
						break;
					case 0x43:
						title = in.readUTF();
						break;
					case 0x42:
						value = in.readUTF();
						break;
					case 0x33:
						chosen = in.readInt();
						break;
					case 0x4D:
						hint = in.readUTF();
						break;
					case 0x61:
						options = readStringArray(in);
						break;
					default:
						skipParam(tag, in);
				}
			}
			if (value != null) {
				setCaption(value);
			} else {
				setSelectedIndex(chosen);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Shows the value and selects the option equal to it, if there is one. */
	public final void setCaption(String caption) {
		this.caption = caption;
		for (int i = 0; i < options.length; i++) {
			if (options[i].equals(caption)) {
				selectedIndex = i;
			}
		}
	}

	/** Selects the option and shows it; an index out of range is ignored. */
	public final void setSelectedIndex(int i) {
		if (i >= 0 && i < options.length) {
			selectedIndex = i;
			caption = options[i];
		}
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	/** The option at i, or null out of range. */
	public final String getOption(int i) {
		return i >= 0 && i < options.length ? options[i] : null;
	}

	public final String option(int i) {
		return getOption(i);
	}

	public final int optionCount() {
		return options.length;
	}

	public final void activate() {
		if (options.length > 0) {
			new ChoiceScreen(this);
		}
	}

	public final boolean isActionable() {
		return true;
	}

	public final void save(DataOutputStream out) throws IOException {
		out.writeUTF(caption != null ? caption : "");
	}

	public final void setBounds(int left, int top, int step, int right) {
		super.setBounds(left, top, step, right);
		width = right - left;
		height = MainCanvas.currentFontHeight() + MainCanvas.currentFontHeight() / 4;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final void paint(Graphics g) {
		paintBox(g, false);
	}

	public final void paintFocused(Graphics g) {
		paintBox(g, true);
	}

	private void paintBox(Graphics g, boolean focused) {
		TextFieldItem.fillBackground(g, x, y, width, height, focused);
		TextFieldItem.drawBorder(g, x, y, width, height, focused);
		// The combo arrow sits at the right edge, centred vertically.
		int arrowWidth = 0;
		Image arrow = focused && MainCanvas.comboImage2 != null ? MainCanvas.comboImage2 : MainCanvas.comboImage1;
		if (arrow != null) {
			arrowWidth = arrow.getWidth() + 2;
			g.drawImage(arrow, x + width - 2, y + height / 2, Graphics.RIGHT | Graphics.VCENTER);
		}
		String text = caption != null && caption.length() > 0 ? caption : title;
		int textY = y + (height - MainCanvas.fontHeight(MainCanvas.getFont(false))) / 2;
		MainCanvas.drawClippedText(g, x + 5, textY, width - 8 - arrowWidth, text, false, Palette.color(38));
	}
}
