package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The extended-status icons: one strip of equal frames, one frame per extended status. A strip
 * that fails to load leaves the sheet empty, and then nothing is drawn.
 */
public final class SpriteSheet {
	private Sprite sprite;
	private final int frameWidth;
	private boolean frameValid;

	public SpriteSheet(String path, int frameWidth, int frameHeight) {
		this.frameWidth = frameWidth;
		try {
			sprite = new Sprite(Image.createImage(path), frameWidth, frameHeight);
		} catch (Exception e) {
			sprite = null;
		}
	}

	/** Chooses the frame to draw; a frame the strip does not have draws nothing. */
	public final void select(int frame) {
		frameValid = sprite != null && frame >= 0 && frame < sprite.getRawFrameCount();
		if (frameValid) {
			sprite.setFrame(frame);
		}
	}

	public final void draw(Graphics g, int x, int y) {
		if (frameValid) {
			sprite.setPosition(x, y);
			sprite.paint(g);
		}
	}

	/** The width the chosen frame takes, 0 when it is not drawn. */
	public final int getWidth() {
		return frameValid ? frameWidth : 0;
	}
}
