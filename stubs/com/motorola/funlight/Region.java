package com.motorola.funlight;

/**
 * Stand-in for a light region of the Motorola FunLight API (a vendor device API that no registry
 * serves), so that BacklightController compiles. Only setColor, which BacklightController calls,
 * is here; it records the colour given. On a Motorola phone the real API is used.
 */
public class Region {
	/** Number of the region, as given to FunLight.getRegion. */
	public final int id;

	/** Colour last set, 0xRRGGBB (0 = off). */
	public int color;

	Region(int id) {
		this.id = id;
	}

	public int setColor(int newColor) {
		color = newColor;
		return 0;
	}
}
