package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in (with the stand-in Manager): the player of a data stream of any type (amr, wav, a
 * recording, audio sent by the server, or no type at all). It reads the data and runs through the
 * player states; started, it ends after the WAV duration written in the data (1 s for other
 * data) with END_OF_MEDIA. Types MicroEmulator can play (wav, basic, mpeg, midi) are also played
 * aloud through its own player when the host has a sound device (for mpeg and midi its end ends
 * this one).
 */
final class StreamPlayer extends StandInPlayer implements PlayerListener {

	private final byte[] data;
	private final long durationMs;
	private Player sound;
	private Thread timer;

	StreamPlayer(InputStream in, String type) throws IOException {
		super(type);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		data = out.toByteArray();
		durationMs = wavDuration(data);
		sound = openSound(type, data);
	}

	/** Duration in ms from a RIFF/WAVE header (byte rate, data chunk), or -1. */
	static long wavDuration(byte[] d) {
		if (d.length < 44 || d[0] != 'R' || d[1] != 'I' || d[2] != 'F' || d[3] != 'F') {
			return -1;
		}
		long byteRate = le32(d, 28);
		int pos = 12;
		while (pos + 8 <= d.length) {
			long size = le32(d, pos + 4);
			if (d[pos] == 'd' && d[pos + 1] == 'a' && d[pos + 2] == 't' && d[pos + 3] == 'a') {
				size = Math.min(size, d.length - pos - 8);
				return (byteRate > 0) ? size * 1000L / byteRate : -1;
			}
			pos += 8 + (int) size + (int) (size & 1);
		}
		return -1;
	}

	private static long le32(byte[] d, int i) {
		return (d[i] & 0xFFL) | ((d[i + 1] & 0xFFL) << 8) | ((d[i + 2] & 0xFFL) << 16) | ((d[i + 3] & 0xFFL) << 24);
	}

	/** MicroEmulator's own player for the types it plays, or null (no sound device, other type). */
	private Player openSound(String type, byte[] d) {
		if (type == null && durationMs >= 0) {
			type = "audio/x-wav";
		}
		try {
			if ("audio/x-wav".equals(type) || "audio/wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
				SampledAudioPlayer p = new SampledAudioPlayer();
				if (p.open(new ByteArrayInputStream(d), type)) {
					p.addPlayerListener(this);
					return p;
				}
			} else if ("audio/midi".equals(type)) {
				MidiAudioPlayer p = new MidiAudioPlayer();
				if (p.open(new ByteArrayInputStream(d), type)) {
					p.addPlayerListener(this);
					return p;
				}
			}
		} catch (Throwable t) {
			// no sound device on this host: the states still run
		}
		return null;
	}

	public long getDuration() {
		return (durationMs >= 0) ? durationMs * 1000L : TIME_UNKNOWN;
	}

	protected void onStart() {
		if (sound != null) {
			try {
				sound.start();
			} catch (Throwable t) {
				sound = null;
			}
		}
		if (sound == null || durationMs >= 0) {
			final long wait = (durationMs >= 0) ? Math.max(0, durationMs - getMediaTime() / 1000L) : 1000L;
			timer = new Thread("media timer") {
				public void run() {
					try {
						Thread.sleep(wait);
					} catch (InterruptedException e) {
						return;
					}
					if (timer == this) {
						ended();
					}
				}
			};
			timer.setDaemon(true);
			timer.start();
		}
	}

	protected void onStop() {
		stopSound();
	}

	protected void onClose() {
		stopSound();
		if (sound != null) {
			try {
				sound.close();
			} catch (Throwable t) {
			}
			sound = null;
		}
	}

	private void stopSound() {
		Thread t = timer;
		timer = null;
		if (t != null) {
			t.interrupt();
		}
		if (sound != null) {
			try {
				sound.stop();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * MicroEmulator's player ended (it closes itself then). Without a WAV duration its end is
	 * this player's end; otherwise the timer decides.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		if (PlayerListener.END_OF_MEDIA.equals(event) && player == sound) {
			sound = null;
			if (durationMs < 0) {
				ended();
			}
		}
	}
}
