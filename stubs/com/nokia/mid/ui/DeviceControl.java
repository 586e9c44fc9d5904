package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API class of the same name (a vendor device API that no registry
 * serves), so that BacklightController compiles. Only setLights, which BacklightController calls
 * (backlight types 3 and 6), is here; it records the level it is given. On a Nokia
 * phone the real class is used.
 */
public class DeviceControl {
	/** Last level (0..100) given to setLights. */
	public static int level = -1;

	public static void setLights(int num, int newLevel) {
		level = newLevel;
	}
}
