package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Test helper: starts MicroEmulator headless (RMS in memory) with an empty MIDlet, so that the
 * program's classes can use RMS, fonts and images in a test. Each test class runs in its own JVM.
 */
public class Emulator extends MIDlet {
	static volatile MIDlet midlet;

	public static synchronized void start() throws InterruptedException {
		if (midlet == null) {
			org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", Emulator.class.getName() });
			for (int i = 0; i < 100 && midlet == null; i++)
				Thread.sleep(50);
		}
	}

	protected void startApp() {
		midlet = this;
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
