/*
 * Shows a message box on the main canvas with a title, an optional icon, either wrapped text or a
 * picture, and a hint line. Constructors taking image URLs request them from the image cache and
 * queue the popup in MainCanvas.messages only when every image it names is present, either at
 * construction or later through setImage; hasKey tells the cache which images it still waits for.
 * paint lays the box out on its first call and then draws it centred on each frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/**
 * Всплывающее сообщение с заголовком, иконкой и текстом или картинкой
 */
public final class PopupMessage implements ImageListener {
	private Image picture;
	private Image icon;
	private TextItem text;
	/**
	 * A negative key shows the generic hint instead of naming a close key.
	 */
	public byte closeKey;
	private int left = -1;
	private int top = -1;
	private int width = 0;
	private int height = 0;
	private static Image[] icons;
	private String title;
	private String hint;
	public byte[] action;
	/**
	 * Layout is computed once in paint; later changes to the picture or screen size do not resize
	 * the box.
	 */
	private boolean laidOut = false;
	private int hintY = 0;
	private String pictureUrl;
	private String iconUrl;
	private int titleScroll = 0;
	private int hintScroll = 0;


	public PopupMessage(String title, String text, byte type) {
		this(title, text, (byte) -1, null, null, type);
	}


	public PopupMessage(String title, String text, byte closeKey, byte[] action, Image image, byte type) {
		this.closeKey = closeKey;
		this.title = title;
		this.text = new TextItem(text);
		if (closeKey >= 0) {
			hint = closeKey + " - закрыть, любая клавиша - перейти";
		} else {
			hint = "Нажмите любую клавишу";
		}
		this.action = action;
		picture = image;
		// The type picks its icon, p0.png to p4.png, once loadIcons has run.
		if (icons != null && type >= 0 && type < icons.length) {
			icon = icons[type];
		}
	}


	/**
	 * The delegated constructor looks up the icon for type 0, which is replaced when iconUrl is
	 * given; an empty iconUrl counts as no icon.
	 */
	public PopupMessage(String title, String text, byte closeKey, byte[] action, String iconUrl, String pictureUrl) {
		this(title, text, closeKey, action, null, (byte) 0);
		if (iconUrl != null) {
			this.iconUrl = iconUrl;
			this.icon = Belrivex.imageCache.load(iconUrl, this);
			// The popup is shown right away only if the needed images are already cached.
			// Otherwise setImage adds it once they arrive.
			if ((this.icon != null || iconUrl.equals("")) && pictureUrl == null) {
				MainCanvas.messages.addElement(this);
			}
		}
		if (pictureUrl != null) {
			this.pictureUrl = pictureUrl;
			picture = Belrivex.imageCache.load(pictureUrl, this);
			// With a picture, the popup is queued here only when the picture is cached and the
			// icon is cached or not requested.
			if ((this.icon != null || iconUrl == null || iconUrl.equals("")) && picture != null) {
				MainCanvas.messages.addElement(this);
			}
		}
		Belrivex.imageCache.requestFlush();
	}


	public final void paint(Graphics g) {
		if (!laidOut) {
			if (picture != null) {
				width = picture.getWidth();
			} else {
				// Without a picture the box takes five sixths of the screen width, e.g. a width of
				// 240 gives a box 200 wide at left 20.
				width = MainCanvas.width - MainCanvas.width / 6;
			}
			left = MainCanvas.width / 2 - width / 2;
			int headerHeight = icon != null ? icon.getHeight() + 5 : 26;
			int hintHeight = MainCanvas.textHeight(hint, MainCanvas.getCurrentFont());
			int bodyHeight;
			if (picture != null) {
				bodyHeight = picture.getHeight();
				height = bodyHeight + headerHeight + hintHeight;
			} else {
				height = MainCanvas.height - MainCanvas.height / 6;
				bodyHeight = MainCanvas.height - MainCanvas.height / 6 - headerHeight - hintHeight;
				text.setBounds(3, headerHeight + 3, 0, width - 6);
				text.color = 0x747474;
			}
			hintY = headerHeight + bodyHeight;
			// Centres the box vertically; for text on a screen 320 high, the height is 267 and top
			// is 26.
			top = (MainCanvas.height - bodyHeight - headerHeight - hintHeight) / 2;
			laidOut = true;
		}
		g.translate(left, top);
		g.setColor(Palette.color(50));
		g.fillRect(0, 0, width, height);
		int titleX = 3;
		int titleY = 3;
		int headerHeight = MainCanvas.currentFontHeight();
		if (icon != null) {
			headerHeight = Math.max(headerHeight, icon.getHeight());
			// Centres the title against the icon as (iconH - fontH) / 2 + 5, since subtraction
			// binds before the shift.
			titleY = (icon.getHeight() - MainCanvas.currentFontHeight() >> 1) + 5;
			titleX = 3 + (icon.getWidth() + 5);
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			g.drawImage(icon, 5, 5, 20);
		}
		if (title != null) {
			// The returned offset is kept and advanced by one on each paint, which scrolls long
			// titles.
			titleScroll = MainCanvas.drawScrollingText(g, titleX, titleY, width, title, false, Palette.color(72), ++titleScroll, 2);
		}
		if (picture != null) {
			g.setColor(Palette.color(72));
			g.drawImage(picture, 0, headerHeight, 0);
		} else {
			text.paint(g);
		}
		if (hint != null) {
			hintScroll = MainCanvas.drawScrollingText(g, 3, hintY, width, hint, false, Palette.color(74), ++hintScroll, 2);
		}
		g.setColor(Palette.color(76));
		g.drawRect(0, 0, width, height);
		g.translate(-left, -top);
	}


	public final void pointerPressed(int x, int y) {
		// Screen coordinates are compared with the box placed at left, top; any tap dismisses,
		// with outside telling where it landed.
		boolean outside = x < left || x > left + width || y < top || y > top + height;
		MainCanvas.instance.dismissMessage(outside);
	}


	/**
	 * Загрузка иконок p0.png ... p4.png
	 */
	public static void loadIcons() {
		// Runs once; an icon that fails to load stays null, and popups of that type show no icon.
		if (icons == null) {
			icons = new Image[5];
			for (int i = 0; i < icons.length; i++) {
				try {
					icons[i] = Belrivex.interfaceSkin.getImage("p" + i + ".png");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


	public final void setImage(int hash, Image image, byte[] data) {
		// Each callback carries a URL hash, matched against the picture first and then the icon;
		// the bytes are stored in the cache under the same hash.
		if (pictureUrl != null && pictureUrl.hashCode() == hash) {
			this.picture = image;
			Belrivex.imageCache.storeBytes(pictureUrl.hashCode(), data);
			// ждём иконку, если она ещё не загружена
			if (iconUrl != null && !iconUrl.equals("") && icon == null) {
				return;
			}
		} else {
			if (iconUrl == null || iconUrl.hashCode() != hash) {
				return;
			}
			icon = image;
			Belrivex.imageCache.storeBytes(iconUrl.hashCode(), data);
			// ждём картинку, если она ещё не загружена
			if (pictureUrl != null && !pictureUrl.equals("") && (pictureUrl == null || this.picture == null)) {
				return;
			}
		}
		// Reached when every requested image is present.
		MainCanvas.messages.addElement(this);
	}


	public final boolean hasKey(int hash) {
		// The popup waits in the listener list once per image; an image it holds no longer matches.
		if (pictureUrl != null && pictureUrl.hashCode() == hash && picture == null || iconUrl != null && iconUrl.hashCode() == hash && icon == null) {
			return true;
		}
		return false;
	}
}
