package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.MainCanvas;

/**
 * Static helpers shared by the screens: the clip stack, the frame, line and selection drawing
 * around pages and widgets, soft-key detection, the phone brand, and small string, byte, image
 * and timing utilities.
 */
public final class Borders {
	/** Saved clip rectangles {x, y, width, height}; saveClip pushes, restoreClip pops. */
	private static final Vector clipStack = new Vector();

	private static int seed;
	private static long timestamp;

	/** Soft-key code pairs {left, right} of the common vendors, tried in this order. */
	private static final int[][] SOFT_KEYS = { { -6, -7 }, { -21, -22 }, { -1, -4 }, { -202, -203 }, { 21, 22 },
			{ 57345, 57346 } };

	private Borders() {
	}

	/**
	 * Records the start time and derives the seed sent in the extended packet 78 from it and salt.
	 */
	public static void init(long salt) {
		timestamp = System.currentTimeMillis();
		seed = new Random(timestamp + salt).nextInt();
	}

	public static int getSeed() {
		return seed;
	}

	/** Time of init, in milliseconds. */
	public static long getTimestamp() {
		return timestamp;
	}

	/**
	 * Finds the soft-key codes: the first pair whose left key the canvas names as a soft key, else
	 * the pair of the phone brand (-6/-7 by default). Both are stored in Options 0 and 1, where
	 * MainCanvas.loadSettings reads them at the next start.
	 */
	public static void detectSoftKeys() {
		int[] keys = null;
		for (int i = 0; i < SOFT_KEYS.length && keys == null; i++) {
			try {
				String name = MainCanvas.instance.getKeyName(SOFT_KEYS[i][0]);
				if (name != null && name.toUpperCase().indexOf("SOFT") >= 0) {
					keys = SOFT_KEYS[i];
				}
			} catch (Exception e) {
				// not a key of this phone
			}
		}
		if (keys == null) {
			switch (getPhoneBrand()) {
			case 1:
				keys = SOFT_KEYS[2];
				break;
			case 2:
				keys = SOFT_KEYS[1];
				break;
			case 6:
				keys = SOFT_KEYS[3];
				break;
			default:
				keys = SOFT_KEYS[0];
			}
		}
		Keys.leftSoftKey = keys[0];
		Keys.rightSoftKey = keys[1];
		RecordStorage.writeShort("Options", 0, (short) keys[0]);
		RecordStorage.writeShort("Options", 1, (short) keys[1]);
	}

	/**
	 * Phone brand from microedition.platform: 0 generic, 1 Siemens, 2 Motorola, 3 Nokia,
	 * 4 Sony Ericsson, 5 Samsung, 6 LG.
	 */
	public static int getPhoneBrand() {
		String platform = System.getProperty("microedition.platform");
		if (platform == null) {
			return 0;
		}
		platform = platform.toUpperCase();
		if (platform.startsWith("SIE")) {
			return 1;
		} else if (platform.startsWith("MOT")) {
			return 2;
		} else if (platform.startsWith("NOKIA")) {
			return 3;
		} else if (platform.startsWith("SONYERICSSON")) {
			return 4;
		} else if (platform.startsWith("SAMSUNG") || platform.startsWith("SGH")) {
			return 5;
		} else if (platform.startsWith("LG")) {
			return 6;
		}
		return 0;
	}

	/**
	 * Pushes the current clip; restoreClip sets it back. Pairs nest.
	 */
	public static void saveClip(Graphics g) {
		clipStack.addElement(new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
	}

	public static void restoreClip(Graphics g) {
		int[] clip = (int[]) clipStack.lastElement();
		clipStack.removeElementAt(clipStack.size() - 1);
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	/**
	 * Line in the current colour; style 3 is dotted, any other style solid.
	 */
	public static void drawBorderLine(Graphics g, int x1, int y1, int x2, int y2, int style) {
		int stroke = g.getStrokeStyle();
		g.setStrokeStyle(style == 3 ? Graphics.DOTTED : Graphics.SOLID);
		g.drawLine(x1, y1, x2, y2);
		g.setStrokeStyle(stroke);
	}

	/**
	 * Selection fill: color blended over what is already drawn, so the selected text stays
	 * readable.
	 */
	public static void fillHighlight(Graphics g, int x, int y, int width, int height, int color) {
		int[] row = new int[width];
		for (int i = 0; i < width; i++) {
			row[i] = 0x50000000 | (color & 0xFFFFFF);
		}
		for (int j = 0; j < height; j++) {
			g.drawRGB(row, 0, width, x, y + j, width, 1, true);
		}
		g.setColor(color);
	}

	/**
	 * Focus frame: a dotted rectangle with solid corners two pixels thick and five long.
	 */
	public static void drawFrame(Graphics g, int x, int y, int width, int height, int color) {
		int right = x + width - 1;
		int bottom = y + height - 1;
		g.setColor(color);
		drawBorderLine(g, x + 1, y, right - 1, y, 3);
		drawBorderLine(g, x + 1, bottom, right - 1, bottom, 3);
		drawBorderLine(g, x, y, x, bottom, 3);
		drawBorderLine(g, right, y, right, bottom, 3);
		for (int i = 0; i < 2; i++) {
			g.drawLine(x, y + i, x + 4, y + i);
			g.drawLine(x + i, y, x + i, y + 4);
			g.drawLine(right - 4, y + i, right, y + i);
			g.drawLine(right - i, y, right - i, y + 4);
			g.drawLine(x, bottom - i, x + 4, bottom - i);
			g.drawLine(x + i, bottom - 4, x + i, bottom);
			g.drawLine(right - 4, bottom - i, right, bottom - i);
			g.drawLine(right - i, bottom - 4, right - i, bottom);
		}
	}

	/**
	 * Called before a page is drawn: the page area starts from a clip of the whole screen.
	 */
	public static void drawTop(Graphics g) {
		g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
	}

	/**
	 * Called after a page is drawn: gives the whole screen back to the bars drawn next, which the
	 * page clip would cut, and rules off the page above the soft-key bar.
	 */
	public static void drawBottom(Graphics g) {
		g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
		int y = MainCanvas.height - MainCanvas.bottomBarHeight() - 1;
		g.setColor(Palette.color(14));
		g.drawLine(0, y, MainCanvas.width, y);
	}

	/**
	 * s without the trailing characters that appear in chars.
	 */
	public static String stripTrailing(String s, String chars) {
		int end = s.length();
		while (end > 0 && chars.indexOf(s.charAt(end - 1)) >= 0) {
			end--;
		}
		return s.substring(0, end);
	}

	/**
	 * Sleeps ms milliseconds.
	 */
	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Splits s at every occurrence of sep (which may be several characters long). Every piece is
	 * kept, empty ones too, so "a\r\n" gives {"a", ""}. null for a null s.
	 */
	public static String[] split(String s, String sep) {
		if (s == null) {
			return null;
		}
		Vector parts = new Vector();
		int start = 0;
		int at;
		while (sep.length() > 0 && (at = s.indexOf(sep, start)) >= 0) {
			parts.addElement(s.substring(start, at));
			start = at + sep.length();
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Byte i of v, 0 being the lowest.
	 */
	public static byte byteAt(int v, int i) {
		return (byte) (v >>> (8 * i));
	}

	/**
	 * Copy of src resized to width x height (nearest pixel, alpha kept).
	 */
	public static Image scaleImage(Image src, int width, int height) {
		int srcW = src.getWidth();
		int srcH = src.getHeight();
		int[] line = new int[srcW];
		int[] out = new int[width * height];
		for (int y = 0; y < height; y++) {
			src.getRGB(line, 0, srcW, 0, y * srcH / height, srcW, 1);
			for (int x = 0; x < width; x++) {
				out[y * width + x] = line[x * srcW / width];
			}
		}
		return Image.createRGBImage(out, width, height, true);
	}

	/**
	 * A phone number: an optional leading '+' and 5 to 15 digits.
	 */
	public static boolean isValid(String phone) {
		int start = phone.startsWith("+") ? 1 : 0;
		int digits = phone.length() - start;
		if (digits < 5 || digits > 15) {
			return false;
		}
		for (int i = start; i < phone.length(); i++) {
			if (!Character.isDigit(phone.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The whole stream as UTF-8 text, the stream closed; null for a null stream or a read error.
	 */
	public static String readText(InputStream in) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return new String(bytes.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
