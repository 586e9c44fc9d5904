package com.samsung.util;

/**
 * Stand-in for the Samsung utility class of the same name (a vendor device API that no registry
 * serves), so that BacklightController compiles. Only the calls of backlight type 5 are here;
 * they record the light state and duration. On a Samsung phone the real class is used.
 */
public class LCDLight {
	/** Light state last set, and the duration given to on. */
	public static boolean on;
	public static int duration;

	public static void on(int time) {
		on = true;
		duration = time;
	}

	public static void off() {
		on = false;
	}
}
