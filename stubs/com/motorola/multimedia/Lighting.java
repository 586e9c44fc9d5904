package com.motorola.multimedia;

/**
 * Stand-in for the Motorola multimedia class of the same name (a vendor device API that no
 * registry serves), so that BacklightController compiles. Only the calls of backlight type 1
 * are here; they record whether the backlight is on. On a Motorola phone the real class is used.
 */
public class Lighting {
	/** Backlight state last set. */
	public static boolean on;

	public static void backlightOn() {
		on = true;
	}

	public static void backlightOff() {
		on = false;
	}
}
