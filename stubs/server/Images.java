package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in chat server: draws the PNG answered for an image URL (packet 400). The
 * size comes from a sized request, else from "w=" and "h=" in the URL's query, else 32x32; the
 * colour comes from the URL's hash, so one URL always gets the same picture.
 */
final class Images {
	private Images() {
	}

	static int param(String url, String name, int fallback) {
		int q = url.indexOf('?');
		if (q < 0) return fallback;
		String[] pairs = url.substring(q + 1).split("&");
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].startsWith(name + "=")) {
				try {
					return Math.max(1, Math.min(640, Integer.parseInt(pairs[i].substring(name.length() + 1))));
				} catch (NumberFormatException e) {
					return fallback;
				}
			}
		}
		return fallback;
	}

	static byte[] png(String url, int w, int h) {
		int seed = url.hashCode();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x60 + (seed & 0x7F), 0x60 + ((seed >> 8) & 0x7F), 0x60 + ((seed >> 16) & 0x7F)));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.drawRect(0, 0, w - 1, h - 1);
		g.drawLine(0, 0, w - 1, h - 1);
		g.drawLine(0, h - 1, w - 1, 0);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
