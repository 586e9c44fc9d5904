package com.siemens.mp.game;

/**
 * Stand-in for the Siemens game API class of the same name (a vendor device API that no registry
 * serves), so that BacklightController compiles. Only the calls of backlight type 4 are here;
 * they record whether the light is on. On a Siemens phone the real class is used.
 */
public class Light {
	/** Light state last set. */
	public static boolean on;

	public static void setLightOn() {
		on = true;
	}

	public static void setLightOff() {
		on = false;
	}
}
