package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.midp.media.audio.PCTone;

/**
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.media.Manager (microemu-midp), whose
 * createPlayer(String) always returns null and which reports no capture types, so no phone capture
 * can be reached through it. This class must come ahead of microemu-midp on the class path
 * (MicroEmulator loads javax.* through the parent class loader).
 * - capture://audio (also capture://devmic...) and capture://video give a CapturePlayer: its
 *   RecordControl writes a generated WAV tone, its VideoControl returns a generated PNG.
 * - Streams of every type give a StreamPlayer that reads the data and runs through the player
 *   states; wav, basic, mpeg and midi are also played aloud through MicroEmulator's own players
 *   when the host has a sound device.
 * - playTone as in MicroEmulator.
 */
public final class Manager {

	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	/** What the capture device reports; the audio type is what CapturePlayer records. */
	private static final String[] CAPTURE_TYPES = {"audio/x-wav", "image/png"};

	private static PCTone pcTone;

	public static String[] getSupportedContentTypes(String protocol) {
		if ("capture".equals(protocol)) {
			return CAPTURE_TYPES;
		}
		return new String[0];
	}

	public static String[] getSupportedProtocols(String contentType) {
		return new String[0];
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator.startsWith("capture://audio") || locator.startsWith("capture://devmic")) {
			return new CapturePlayer(false, locator);
		}
		if (locator.startsWith("capture://video") || locator.startsWith("capture://image")) {
			return new CapturePlayer(true, locator);
		}
		throw new MediaException("Locator not supported: " + locator);
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		return new StreamPlayer(stream, type);
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		if (pcTone == null) {
			pcTone = new PCTone();
		}
		pcTone.play(note, duration, volume);
	}
}
