package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Page element type 18: an invisible spacer on a row of its own, 3 px high unless tag 0x32 (int)
 * gives the height. Other tags are skipped up to tag 0.
 */
public final class SpacerElement extends Widget {

	public SpacerElement(Container parent) {
		super(parent);
		height = 3;
	}

	public final void load(DataInputStream in) {
		try {
			byte tag;
			while ((tag = in.readByte()) != 0) {
				switch (tag) {
					case 0x32:
						height = in.readInt();
						break;
					case 0x3F:
						index = in.readInt();
						break;
					default:
						skipParam(tag, in);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final int getWidth() {
		return 0;
	}

	public final int getHeight() {
		return height;
	}

	public final void paint(Graphics g) {
	}

	public final void paintFocused(Graphics g) {
	}

	public final boolean isActionable() {
		return false;
	}
}
