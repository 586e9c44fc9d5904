package unnamed;

/**
 * Colour table of the interface: three schemes of 83 colours each. The key sequence on the canvas
 * cycles scheme through 0, 1 and 2, after which MainCanvas.loadImages bakes the new colours into
 * its images. Scheme 0 is red on white, 1 blue on white, 2 light on dark.
 *
 * Index roles (any index not listed is unused and holds the page background):
 *  0 top bar without its image
 *  5 bar accent: bottom bar top, top-bar text on the image, chosen number
 *  6 bottom bar gradient bottom
 * 10 highlighted list entry gradient top
 * 12 list bands
 * 13 highlighted list entry gradient bottom
 * 14 separator rules
 * 15 highlighted list entry frame
 * 16 list text
 * 18 transfer progress in the bottom bar
 * 21 selection fill
 * 22 focus frame
 * 23 focused entry and grid label text
 * 35 text on a selected row
 * 36 text field
 * 37 text field border
 * 38 text field text
 * 39 focused text field
 * 40 focused text field border
 * 42 menu background
 * 43 menu frame
 * 44 menu selected row frame
 * 45 menu selected row
 * 46 menu disabled row and separator
 * 47 menu text
 * 48 menu arrows
 * 50 page background
 * 51 soft-key text
 * 54 scrollbar track
 * 56 links, focused marquee background
 * 57 focused link
 * 58 check box
 * 59 focused check box
 * 60 check box and number frame
 * 61 focused check box frame
 * 62 check mark
 * 63 service strip gradient top
 * 64 service strip gradient bottom
 * 67 current service slot
 * 68 current service slot frame
 * 69 current service name
 * 70 other service names
 * 72 popup title
 * 74 popup hint
 * 75 image focus frame
 * 76 popup frame, focused checked box frame
 * 77 default text
 * 78 contact list selection
 * 80 own message text
 * 81 received message text
 * 82 contact names
 */
public final class Palette {
	/** Scheme in use, 0..2. */
	public static int scheme;

	private static int[][] table;

	private static final int[] RED = {
		/*  0 */ 0xCB302E, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xA52824, 0x6E1512, 0xFFFFFF,
		/*  8 */ 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xE8E8E8, 0xF2D4D3, 0xD0D0D0, 0xCB302E,
		/* 16 */ 0x202020, 0xFFFFFF, 0xE5625E, 0xFFFFFF, 0xFFFFFF, 0xCB302E, 0xCB302E, 0xA52824,
		/* 24 */ 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
		/* 32 */ 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0x000000, 0xFFFFFF, 0xA0A0A0, 0x000000, 0xFFF4F3,
		/* 40 */ 0xCB302E, 0xFFFFFF, 0xF4F4F4, 0x808080, 0xCB302E, 0xF5C9C7, 0xA0A0A0, 0x000000,
		/* 48 */ 0x7A1A17, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xDDDDDD, 0xFFFFFF,
		/* 56 */ 0x1D4F91, 0xCB302E, 0xFFFFFF, 0xFBE3E2, 0x808080, 0xCB302E, 0xCB302E, 0xF4F4F4,
		/* 64 */ 0xC8C8C8, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xA0A0A0, 0x000000, 0x606060, 0xFFFFFF,
		/* 72 */ 0xCB302E, 0xFFFFFF, 0x808080, 0xCB302E, 0x7A1A17, 0x000000, 0xF8D7D5, 0xFFFFFF,
		/* 80 */ 0x1D4F91, 0x000000, 0x1A1A1A,
	};

	private static final int[] BLUE = {
		/*  0 */ 0x2F5F9E, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0x244B7E, 0x142C4C, 0xFFFFFF,
		/*  8 */ 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xE8E8E8, 0xD5E1F0, 0xD0D0D0, 0x2F5F9E,
		/* 16 */ 0x202020, 0xFFFFFF, 0x6A98D0, 0xFFFFFF, 0xFFFFFF, 0x2F5F9E, 0x2F5F9E, 0x244B7E,
		/* 24 */ 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
		/* 32 */ 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0x000000, 0xFFFFFF, 0xA0A0A0, 0x000000, 0xF2F6FB,
		/* 40 */ 0x2F5F9E, 0xFFFFFF, 0xF4F4F4, 0x808080, 0x2F5F9E, 0xC9D9EE, 0xA0A0A0, 0x000000,
		/* 48 */ 0x142C4C, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xDDDDDD, 0xFFFFFF,
		/* 56 */ 0x2F5F9E, 0xD0661C, 0xFFFFFF, 0xE2EBF6, 0x808080, 0x2F5F9E, 0x2F5F9E, 0xF4F4F4,
		/* 64 */ 0xC8C8C8, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xA0A0A0, 0x000000, 0x606060, 0xFFFFFF,
		/* 72 */ 0x2F5F9E, 0xFFFFFF, 0x808080, 0x2F5F9E, 0x142C4C, 0x000000, 0xD5E1F0, 0xFFFFFF,
		/* 80 */ 0x2F5F9E, 0x000000, 0x1A1A1A,
	};

	private static final int[] DARK = {
		/*  0 */ 0x000000, 0x1E1E1E, 0x1E1E1E, 0x1E1E1E, 0x1E1E1E, 0xD08020, 0x503008, 0x1E1E1E,
		/*  8 */ 0x1E1E1E, 0x1E1E1E, 0x3A3A3A, 0x1E1E1E, 0x2A2A2A, 0x2A2A2A, 0x505050, 0xE08A1E,
		/* 16 */ 0xE0E0E0, 0x1E1E1E, 0xE08A1E, 0x1E1E1E, 0x1E1E1E, 0xE08A1E, 0xE08A1E, 0xFFB24A,
		/* 24 */ 0x1E1E1E, 0x1E1E1E, 0x1E1E1E, 0x1E1E1E, 0x1E1E1E, 0x1E1E1E, 0x1E1E1E, 0x1E1E1E,
		/* 32 */ 0x1E1E1E, 0x1E1E1E, 0x1E1E1E, 0xFFFFFF, 0x2A2A2A, 0x606060, 0xE0E0E0, 0x333333,
		/* 40 */ 0xE08A1E, 0x1E1E1E, 0x2A2A2A, 0x707070, 0xE08A1E, 0x5A4020, 0x707070, 0xE0E0E0,
		/* 48 */ 0xE08A1E, 0x1E1E1E, 0x1E1E1E, 0xFFFFFF, 0x1E1E1E, 0x1E1E1E, 0x333333, 0x1E1E1E,
		/* 56 */ 0x5AA0E6, 0xFFB24A, 0x2A2A2A, 0x3A3A3A, 0x808080, 0xE08A1E, 0xE08A1E, 0x3A3A3A,
		/* 64 */ 0x1A1A1A, 0x1E1E1E, 0x1E1E1E, 0x4A4A4A, 0x707070, 0xFFFFFF, 0xA0A0A0, 0x1E1E1E,
		/* 72 */ 0xE08A1E, 0x1E1E1E, 0xA0A0A0, 0xE08A1E, 0xE08A1E, 0xE0E0E0, 0x4A3A20, 0x1E1E1E,
		/* 80 */ 0x8AB8F0, 0xE0E0E0, 0xE0E0E0,
	};

	/**
	 * Builds the table of the three schemes; color loads it on first use when start-up has not.
	 */
	public static void load() {
		table = new int[][] { RED, BLUE, DARK };
	}

	/**
	 * Colour at index (0..82) of the current scheme, as 0xRRGGBB.
	 */
	public static int color(int index) {
		if (table == null) {
			load();
		}
		return table[scheme][index];
	}
}
