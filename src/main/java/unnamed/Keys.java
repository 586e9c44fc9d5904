package unnamed;

/**
 * Global settings of the client, kept as static fields. Most of them are stored in the
 * "Options" record store (the index is given beside each field) and read back by
 * MainCanvas.loadSettings at start.
 */
public final class Keys {
	/** Server address, "socket://URL:PORT" from the JAD properties. */
	public static String host;

	/** Display name "MIDlet-Name #Build": page titles and the default top-bar text. */
	public static String appName = "";

	/** Left and right soft-key codes (Options 0 and 1), 0 until stored or detected. */
	public static int leftSoftKey;
	public static int rightSoftKey;

	/** Account id and password of the login (Options 2 and 3; a guest's are 24 and 25). */
	public static int accountId;
	public static String accountName = "";

	/** Sound and vibration on a new message (Options 9 and 10). */
	public static boolean soundEnabled = true;
	public static boolean vibroEnabled = true;

	/** Scroll speed in pixels per second, one of scrollSpeeds (index in Options 23, 3 by default). */
	public static final int[] scrollSpeeds = { 100, 200, 300, 400, 600 };
	public static int scrollSpeed = scrollSpeeds[3];

	/** Plain (old-style) lists and text input (Options 26). */
	public static boolean plainInput;

	/** Phone brand from Util.getPhoneBrand: 0 generic; 1 and 2 get the small smile set and no sound. */
	public static int phoneBrand;

	/** Vendor light API used by BacklightController (1..7), 8 for no backlight thread, else Display. */
	public static int backlightType;

	/** Whether the SMS push connection still has to be registered. */
	public static boolean smsPush = true;

	/** Camera capture encodings (FormatList.load). */
	public static String[] formats;

	/** The phone has a PIM contact list (microedition.pim.version). */
	public static boolean pimSupported;

	/** Milliseconds that startApp took. */
	public static long startupMillis;

	/** Id of this installation (Options 8), the hash of the first start's time. */
	public static int installId;

	/** Account given by the JAD properties UIN and PWD on the first start. */
	public static int uin;
	public static String password;

	/** Raised on every new connection, so that the reader ignores a late failure of an older one. */
	public static int connectionId;

	/** Keep-alive interval and the minimum splash time before the first page, from the login reply. */
	public static int intervalMs;
	public static int delayMs;

	/** Extended device information in packet 78. */
	public static boolean extendedInfo;
	public static String clientTag = "";
	public static boolean notifyEnabled;

	/** Id offset of the captures that server packet 7 asks for, sent in packet 78. */
	public static int resourceOffset;

	/** Client id sent in packet 78. */
	public static int clientId;
}
