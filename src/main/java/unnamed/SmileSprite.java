/*
 * Animates a smile taken from one skin image that holds all its frames. The constructor parses
 * tab-separated text for the visible size, the offset of each frame within the image, and a
 * sequence of frame numbers with their delays. onTimer steps through that sequence. draw clips to
 * the visible size and shifts the image so that only the current frame shows.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.Belrivex;

public final class SmileSprite extends Widget implements ListEntry {
	private int width;
	private int height;
	/**
	 * Each row is the x,y offset of one frame within the image.
	 */
	private int[][] hotspots;
	/**
	 * Each row pairs a hotspot index with its delay in milliseconds.
	 */
	private int[][] frames;
	private int frameIndex = 0;
	private long elapsed = 0;

	public SmileSprite(String resourcePath, String imageSize, String hotspots, String frameIndexes, String frameDelays) {
		this.image = Belrivex.interfaceSkin.getImage(resourcePath);

		// The size text is width then height, separated by a tab, for example "20\t18".
		String[] params = Borders.split(imageSize.trim(), "\t");
		width = Integer.parseInt(params[0]);
		height = Integer.parseInt(params[1]);

		params = Borders.split(hotspots.trim(), "\t");
		this.hotspots = new int[params.length][2];
		for (int i = 0; i < params.length; i++) {
			String[] splitted = Borders.split(params[i], ",");
			this.hotspots[i][0] = Integer.parseInt(splitted[0]);
			this.hotspots[i][1] = Integer.parseInt(splitted[1]);
		}

		// Indexes and delays are paired by position, so the delay list needs at least as many
		// entries as the index list.
		String indexParts[] = Borders.split(frameIndexes.trim(), "\t");
		String delayParts[] = Borders.split(frameDelays.trim(), "\t");
		this.frames = new int[indexParts.length][2];
		for (int i = 0; i < frames.length; i++) {
			this.frames[i][0] = Integer.parseInt(indexParts[i]);
			this.frames[i][1] = Integer.parseInt(delayParts[i]);
		}
	}

	public final int getWidth() {return width;}
	public final int getHeight() {return height;}
	public final boolean isActionable() {return true;}

	public final void load(DataInputStream inputStream) {}
	public final boolean onTimer(long milliseconds) {
		elapsed += milliseconds;
		// The remainder carries over, and at most one frame advances per call. With 100 ms delays,
		// onTimer(130) advances once and leaves elapsed at 30.
		if (elapsed >= frames[frameIndex][1]) {
			elapsed -= frames[frameIndex][1];
			if (frameIndex < (frames.length - 1)) {
				frameIndex++;
			} else {
				frameIndex = 0;
			}
			return true;
		}
		return false;
	}

	public final void onPress(int x, int y) {}
	public final void onRelease(int x, int y) {}
	public final void onClick(int x, int y) {}

	public final void paint(Graphics g) {
		draw(g, x, y);
	}

	public final void paintFocused(Graphics g) {
		draw(g, x, y);
		g.setColor(Palette.color(75));
		// The outline sits one pixel outside the smile on every side.
		g.drawRect(x - 1, y - 1, width + 1, height + 1);
	}

	public final void draw(Graphics g, int x, int y) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// clipRect narrows the current clip. The saved clip is restored afterwards so that later
		// drawing is not cut off.
		g.clipRect(x, y, width, height);
		if (image != null) {
			// For example, a hotspot of (40,0) drawn at x=10 places the image at -30, so columns
			// 40 onward appear in the window.
			g.drawImage(image, x - hotspots[frames[frameIndex][0]][0], y - hotspots[frames[frameIndex][0]][1], Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

}
