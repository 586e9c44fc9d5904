package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

/**
 * Stand-in (with the stand-in Manager) for the phone's capture device, reached as capture://audio
 * (or capture://devmic...) and capture://video.
 * - Audio: its RecordControl counts the time between startRecord and stopRecord and, on commit,
 *   writes a WAV (8 kHz, 8-bit mono PCM) of that length holding a beeping 440 Hz tone to the
 *   stream set by setRecordStream.
 * - Video: its VideoControl.getSnapshot returns a PNG it draws itself (colour bands that change
 *   with each snapshot, a frame and a counter bar), 160x120 unless the encoding string asks
 *   "width=..&height=..". Every snapshot is a PNG, whatever encoding is asked.
 */
final class CapturePlayer extends StandInPlayer implements RecordControl, VideoControl {

	private static final int RATE = 8000;
	private static int snapshots = 0;

	private final boolean video;
	private OutputStream recordStream;
	private boolean recording;
	private long recordStart;
	private long recordedMs;

	CapturePlayer(boolean video, String locator) {
		super(video ? "image/png" : "audio/x-wav");
		this.video = video;
	}

	public Control getControl(String type) {
		String name = type.substring(type.lastIndexOf('.') + 1);
		if (!video && "RecordControl".equals(name)) {
			return this;
		}
		if (video && "VideoControl".equals(name)) {
			return this;
		}
		return null;
	}

	public Control[] getControls() {
		return new Control[]{this};
	}

	// RecordControl

	public synchronized void setRecordStream(OutputStream stream) {
		recordStream = stream;
		recordedMs = 0;
	}

	public synchronized void startRecord() {
		if (!recording) {
			recording = true;
			recordStart = System.currentTimeMillis();
		}
	}

	public synchronized void stopRecord() {
		if (recording) {
			recording = false;
			recordedMs += System.currentTimeMillis() - recordStart;
		}
	}

	public synchronized void commit() throws IOException {
		stopRecord();
		recordStream.write(makeWav(Math.max(recordedMs, 200)));
		recordStream.flush();
		recordStream = null;
		recordedMs = 0;
	}

	protected void onClose() {
		recording = false;
	}

	/** A WAV of the given length: a 440 Hz tone, on for 0.4 s and off for 0.1 s. */
	static byte[] makeWav(long ms) {
		int samples = (int) (ms * RATE / 1000L);
		byte[] wav = new byte[44 + samples];
		putAscii(wav, 0, "RIFF");
		putLe32(wav, 4, 36 + samples);
		putAscii(wav, 8, "WAVEfmt ");
		putLe32(wav, 16, 16);
		wav[20] = 1;              // PCM
		wav[22] = 1;              // mono
		putLe32(wav, 24, RATE);
		putLe32(wav, 28, RATE);   // byte rate
		wav[32] = 1;              // block align
		wav[34] = 8;              // bits per sample
		putAscii(wav, 36, "data");
		putLe32(wav, 40, samples);
		for (int i = 0; i < samples; i++) {
			boolean on = (i % (RATE / 2)) < (RATE * 2 / 5);
			double v = on ? Math.sin(2 * Math.PI * 440 * i / RATE) * 60 : 0;
			wav[44 + i] = (byte) (128 + (int) v);
		}
		return wav;
	}

	private static void putAscii(byte[] b, int at, String s) {
		for (int i = 0; i < s.length(); i++) {
			b[at + i] = (byte) s.charAt(i);
		}
	}

	private static void putLe32(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
		b[at + 2] = (byte) (v >> 16);
		b[at + 3] = (byte) (v >> 24);
	}

	// VideoControl

	public Object initDisplayMode(int mode, Object arg) {
		return null;
	}

	public byte[] getSnapshot(String imageType) throws MediaException {
		int w = param(imageType, "width", 160);
		int h = param(imageType, "height", 120);
		int n;
		synchronized (CapturePlayer.class) {
			n = ++snapshots;
		}
		try {
			return makePng(w, h, n);
		} catch (IOException e) {
			throw new MediaException(e.getMessage());
		}
	}

	private static int param(String type, String key, int def) {
		if (type == null) {
			return def;
		}
		int at = type.indexOf(key + "=");
		if (at < 0) {
			return def;
		}
		int end = type.indexOf('&', at);
		try {
			int v = Integer.parseInt(type.substring(at + key.length() + 1, (end < 0) ? type.length() : end));
			return (v > 0 && v <= 2048) ? v : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** An RGB PNG: diagonal colour bands shifted by n, a white frame, n short bars at the top. */
	static byte[] makePng(int w, int h, int n) throws IOException {
		byte[] raw = new byte[h * (1 + w * 3)];
		int p = 0;
		for (int y = 0; y < h; y++) {
			raw[p++] = 0;
			for (int x = 0; x < w; x++) {
				int r, g, b;
				if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
					r = g = b = 255;
				} else if (y >= 4 && y < 10 && x >= 4 && (x - 4) / 6 < n && (x - 4) % 6 < 4) {
					r = 255;
					g = b = 255;
				} else {
					int band = ((x + y) / 16 + n) % 6;
					r = (band == 0 || band == 1 || band == 5) ? 200 : 40;
					g = (band == 1 || band == 2 || band == 3) ? 180 : 50;
					b = (band == 3 || band == 4 || band == 5) ? 220 : 60;
					r = r * (h + y) / (2 * h);
					g = g * (w + x) / (2 * w);
				}
				raw[p++] = (byte) r;
				raw[p++] = (byte) g;
				raw[p++] = (byte) b;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			z.write(buf, 0, deflater.deflate(buf));
		}
		deflater.end();

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		byte[] ihdr = new byte[13];
		putBe32(ihdr, 0, w);
		putBe32(ihdr, 4, h);
		ihdr[8] = 8;   // bit depth
		ihdr[9] = 2;   // RGB
		chunk(png, "IHDR", ihdr);
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		byte[] len = new byte[4];
		putBe32(len, 0, body.length);
		out.write(len);
		byte[] t = type.getBytes("US-ASCII");
		out.write(t);
		out.write(body);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		byte[] c = new byte[4];
		putBe32(c, 0, (int) crc.getValue());
		out.write(c);
	}

	private static void putBe32(byte[] b, int at, int v) {
		b[at] = (byte) (v >> 24);
		b[at + 1] = (byte) (v >> 16);
		b[at + 2] = (byte) (v >> 8);
		b[at + 3] = (byte) v;
	}
}
