package com.motorola.funlight;

/**
 * Stand-in for the Motorola FunLight API class of the same name (a vendor device API that no
 * registry serves), so that BacklightController compiles. Only the calls of backlight type 2 are
 * here: getControl records that control was taken, getRegion hands out one Region per number,
 * each recording its colour. On a Motorola phone the real API is used.
 */
public class FunLight {
	/** Whether getControl was called. */
	public static boolean controlled;

	private static final Region[] regions = new Region[8];

	public static int getControl() {
		controlled = true;
		return 0;
	}

	/** The region with this number (one object per number), or null out of 0..7. */
	public static Region getRegion(int id) {
		if (id < 0 || id >= regions.length) {
			return null;
		}
		if (regions[id] == null) {
			regions[id] = new Region(id);
		}
		return regions[id];
	}
}
