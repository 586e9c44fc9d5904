/*
 * Loads the smile table from a text resource, seven lines per smile, into one static current
 * instance. It offers lookups by index, frame advancing for every smile, and the replacement of
 * alias text with index markers. draw, count, widthAt and heightAt return early when nothing is
 * loaded. nameAt, codeAt and entryAt need load to have run and need a valid index.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Smiles {
	/**
	 * Maps each alias string to its sprite. Several aliases can share one sprite.
	 */
	private Hashtable aliases = new Hashtable();
	private Vector entries = new Vector();
	/**
	 * Runs in parallel with entries: codes.elementAt(i) belongs to entries.elementAt(i).
	 */
	private Vector codes = new Vector();

	private Smiles(String pathname) {
		InputStream inStream = getClass().getResourceAsStream(pathname);
		String fileData = Borders.readText(inStream);
		String[] list = Borders.split(fileData, "\r\n");
		// Each record is: image path, size, hotspots, frame indexes, delays, aliases and code. An
		// incomplete last record makes list[i+k] throw.
		for (int i = 0; i < list.length; i += 7) {
			SmileSprite item = new SmileSprite(list[i], list[i+1], list[i+2], list[i+3], list[i+4]);
			String[] keys = Borders.split(list[i+5].trim() , "\t");
			for (int j = 0; j < keys.length; j++) {
				aliases.put(keys[j], item);
			}
			entries.addElement(item);
			codes.addElement(list[i+6]);

			// Adds one splash step per smile but never pushes progress past 80.
			if (SplashScreen.getProgress() < 80) {
				SplashScreen.setProgress(SplashScreen.getProgress() + 1);
			}

			maxSmileWidth = Math.max(maxSmileWidth, item.getWidth());
			maxSmileHeight = Math.max(maxSmileHeight, item.getHeight());
		}
	}

	public static void load() {
		String str;
		if (Keys.phoneBrand != 1
				&& Keys.phoneBrand != 2
				&& Runtime.getRuntime().totalMemory() >= 800*1024) {
			str = "/smiles/smiles.txt";
		} else {
			str = "/smiles/smiles_small.txt";
		}
		current = new Smiles(str);
	}

	public static void draw(Graphics g, int smileId, int x, int y) {
		if (current == null || smileId < 0 || smileId >= count()) return;
		SmileSprite smile = (SmileSprite) current.entries.elementAt(smileId);

		smile.draw(g, x, y);
	}

	public static String nameAt(int smileId) {
		SmileSprite smile = (SmileSprite) current.entries.elementAt(smileId);
		// Returns the first alias, in hash order, that maps to this sprite. It returns "" if there
		// is none.
		for (Enumeration e = current.aliases.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			if (current.aliases.get(name) == smile) {
				return name;
			}
		}
		return "";
	}

	public static String codeAt(int pos) {
		return (String) current.codes.elementAt(pos);
	}

	public static int count() {
		if (current != null) {
			return current.entries.size();
		}
		return 0;
	}

	public static int widthAt(int smileId) {
		if (current == null || smileId < 0 || smileId > count() - 1) return 0;
		SmileSprite smile = (SmileSprite) current.entries.elementAt(smileId);
		return smile.getWidth();
	}

	public static int heightAt(int smileId) {
		if (current == null || smileId < 0 || smileId > count() - 1) return 0;
		SmileSprite smile = (SmileSprite) current.entries.elementAt(smileId);
		return smile.getHeight();
	}

	private static int maxSmileWidth = 0;
	private static int maxSmileHeight = 0;

	public static int maxWidth() {
		return maxSmileWidth;
	}

	public static int maxHeight() {
		return maxSmileHeight;
	}

	public static SmileSprite entryAt(int smileId) {
		return (SmileSprite) current.entries.elementAt(smileId);
	}

	/**
	 * Advances every sprite. Returns true if any of them changed frame, so the caller knows to
	 * repaint.
	 */
	public static boolean advance(long milliseconds) {
		if (current == null) return false;
		boolean done = false;
		int count = current.entries.size();
		for(int i = 0; i < count; i++) {
			SmileSprite entry = (SmileSprite) current.entries.elementAt(i);
			if (entry.onTimer(milliseconds)) done = true;
		}
		return done;
	}

	/**
	 * Searches from the start of str and returns the alias found earliest. When two aliases start
	 * at the same position, the one enumerated later wins.
	 */
	private static String findSmileKey(String str, int fromPos) {
		int index = -1;
		int length = 0;
		for (Enumeration keyIterator = current.aliases.keys(); keyIterator.hasMoreElements();) {
			String key = (String) keyIterator.nextElement();
			int foundAt = str.indexOf(key, 0);
			if (foundAt >= 0) {
				if ((foundAt <= index) || index == -1) {
					index = foundAt;
					length = key.length();
				}
			}
		}
		return length > 0 ? str.substring(index, index + length) : null;
	}

	// replaces each smile key by a '\0' marker followed by the smile index
	public static String replaceSmiles(String source) {
		StringBuffer result = new StringBuffer(source.length());
		int last_pos = 0;
		try {
			String smileKey = findSmileKey(source, last_pos);
			while (smileKey != null) {
				// The first occurrence of the key is the one findSmileKey located, because both
				// searches start at 0.
				int pos = source.indexOf(smileKey);
				result.append(source.substring(0, pos));
				result.append('\0');
				// The marker is the entry index stored as a char. For example, "hi :)" with ":)"
				// as an alias of entry 5 gives "hi \0" followed by char 5.
				result.append((char) (current.aliases.containsKey(smileKey) ? current.entries.indexOf(current.aliases.get(smileKey)) : 0));
				source = source.substring(pos + smileKey.length());

				smileKey = findSmileKey(source, 0);
			}
			if (source.length() > 0) {
				result.append(source);
			}
		} catch (Exception ex) {
			return source;
		}
		return result.toString();
	}

	private static Smiles current;

}
