package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Page element type 13, a prompt whose content the client does not show: it reads its tags up to
 * tag 0 (keeping the id) so that the page stream stays in step, and takes no room.
 */
public class PromptScreen extends Widget {

	public PromptScreen(Container parent) {
		super(parent);
	}

	public final void load(DataInputStream in) {
		try {
			byte tag;
			while ((tag = in.readByte()) != 0) {
				if (tag == 0x3F) {
					index = in.readInt();
				} else {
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
		return 0;
	}

	public final void paint(Graphics g) {
	}

	public final void paintFocused(Graphics g) {
	}

	public final boolean isActionable() {
		return false;
	}
}
