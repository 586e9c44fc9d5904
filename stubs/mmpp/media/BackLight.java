package mmpp.media;

/**
 * Stand-in for the backlight class of the mmpp media API (a vendor device API that no registry
 * serves), so that BacklightController compiles. Only the calls of backlight type 7 are here;
 * they record the light state and duration. On a phone with that API the real class is used.
 */
public class BackLight {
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
