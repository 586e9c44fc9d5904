package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.MainCanvas;

/**
 * A push button (page element type 8) carrying action bytes, sent by Widget.activate. It is drawn
 * on the smallest of the button images (txt_button_sm.png, txt_button.png) that holds its caption,
 * or as a framed box when none does.
 *
 * Stream tags (read until tag 0, unknown tags skipped by Widget.skipParam):
 * 0x42 U caption · 0x56 int length + bytes action · 0x11 b inline (bit 0) · 0x1C b closes the page
 * after the action (> 0) · 0x3F i id · 0x4D U hint.
 */
public final class CommandItem extends Widget {

	public CommandItem(Container parent) {
		super(parent);
	}

	public CommandItem(String caption, byte[] action) {
		this.caption = caption;
		this.data = action;
	}

	public final void load(DataInputStream in) {
		try {
			byte tag;
			while ((tag = in.readByte()) != 0) {
				switch (tag) {
					case 0x42:
						caption = in.readUTF();
						break;
					case 0x56:
						data = readBytes(in);
						break;
					case 0x11:
						selectable = (in.readByte() & 1) != 0;
						break;
					case 0x1C:
						closesParent = in.readByte() > 0;
						break;
					case 0x3F:
						index = in.readInt();
						break;
					case 0x4D:
						hint = in.readUTF();
						break;
					default:
						skipParam(tag, in);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final boolean isActionable() {
		return true;
	}

	/** The button image wide enough for the caption and a 6 px margin each side, or null. */
	private Image background() {
		int needed = MainCanvas.textWidth(caption != null ? caption : "", MainCanvas.getFont(true)) + 12;
		if (MainCanvas.smallButtonImage != null && MainCanvas.smallButtonImage.getWidth() >= needed) {
			return MainCanvas.smallButtonImage;
		}
		if (MainCanvas.buttonImage != null && MainCanvas.buttonImage.getWidth() >= needed) {
			return MainCanvas.buttonImage;
		}
		return null;
	}

	public final void setBounds(int left, int top, int step, int right) {
		super.setBounds(left, top, step, right);
		Image image = background();
		if (image != null) {
			width = image.getWidth() + 4;
			height = Math.max(image.getHeight(), MainCanvas.fontHeight(MainCanvas.getFont(true))) + 4;
		} else {
			width = Math.min(MainCanvas.textWidth(caption != null ? caption : "", MainCanvas.getFont(true)) + 16, right - left);
			height = MainCanvas.fontHeight(MainCanvas.getFont(true)) + 8;
		}
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final void paint(Graphics g) {
		paintButton(g, false);
	}

	public final void paintFocused(Graphics g) {
		paintButton(g, true);
	}

	private void paintButton(Graphics g, boolean focused) {
		Image image = background();
		if (image != null) {
			g.drawImage(image, x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			MainCanvas.drawGradient(g, x + 2, y + 2, width - 4, height - 4, 1, height - 4, 16777215, 15198183);
			g.setColor(11974326);
			g.drawRect(x + 2, y + 2, width - 5, height - 5);
		}
		if (focused) {
			g.setColor(Palette.color(22));
			g.drawRect(x, y, width - 1, height - 1);
			g.drawRect(x + 1, y + 1, width - 3, height - 3);
		}
		String text = caption != null ? caption : "";
		int textX = Math.max(x + 4, x + (width - MainCanvas.textWidth(text, MainCanvas.getFont(true))) / 2);
		int textY = y + (height - MainCanvas.fontHeight(MainCanvas.getFont(true))) / 2;
		MainCanvas.drawClippedText(g, textX, textY, width - 8, text, true, Palette.color(focused ? 23 : 16));
	}
}
