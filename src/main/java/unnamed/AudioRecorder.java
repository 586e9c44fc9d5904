/*
 * Captures microphone audio into in-memory byte arrays and plays it back through the Mobile Media
 * API, and builds the page and context menu that drive both. The constructor probes capture
 * locators, encodings and a capture MIME type. startRecording opens a capture player that writes
 * into a byte stream, and stopRecording commits it and appends the bytes to a list that
 * playRecording, removeRecording and the menus address by index. Elapsed time must be fed to
 * updateElapsed for the duration limit to act, and playerUpdate closes any player this object
 * listens to once it stops or ends.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

import ru.belrivex.mobile.MainCanvas;

/**
 * Управлениями записью и воспроизведением звука
 */
public final class AudioRecorder implements PlayerListener {

	/**
	 * Stored with its leading "?" so it can be appended straight to the capture locator; it stays
	 * empty when no amr encoding is found, and the locator is then used bare.
	 */
	private String encoding = "";
	/**
	 * Index into mimeSubtypes used as the playback content type; 0 maps to null, so playback lets
	 * the platform detect the format when no capture type matched.
	 */
	private int formatIndex = 0;


	/**
	 * Only end-of-media and stopped events matter: the player is detached and closed, and
	 * playingIndex returns to -1 so buildMenu stops its refresh timer.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {

		if ((event == PlayerListener.END_OF_MEDIA) || (event == PlayerListener.STOPPED)) {
			player.removePlayerListener(this);
			player.close();
			System.gc();
			playingIndex = -1;
		}
	}


	public AudioRecorder() {
		detectCaptureSupport();
		recordings = new Vector(5);
		errorMessage = null;
		playingIndex = -1;
	}


	/**
	 * Returns whether a capture MIME type was matched; the constructor ignores the result and
	 * relies on the fields set here.
	 */
	private boolean detectCaptureSupport() {
		String encs = System.getProperty("audio.encodings");

		//Массив возможных вариантов получить микрофон
		String[] locs = new String[]{"capture://audio",
				"capture://devmic",
				"capture://devmic0",
				"capture://devmic1"};
		// The first locator is the fallback if none of them can create a player. Otherwise the
		// first one that succeeds is kept, and its probe player is closed so the device is free.
		captureLocator = locs[0];

		for (int i = 0; i < locs.length; i++) {
			try {
				// A locator is rejected only when creating its player throws; the probe is closed
				// at once so the microphone is free for startRecording.
				Manager.createPlayer(locs[i]).close();
				captureLocator = locs[i];
				break;
			} catch (Exception e) {
				continue;
			}
		}
		if ((encs != null)) {
			encodings = Borders.split(encs, " ");
			for (int i = 0; i < encodings.length; i++) {
				// The first listed encoding containing "amr" after its first character becomes the
				// default, e.g. "encoding=amr" (match at 9) is stored as "?encoding=amr".
				if (encodings[i].indexOf("amr") > 0) {
					encoding = "?" + encodings[i];
					break;
				}
			}
		}

		String[] typs = Manager.getSupportedContentTypes("capture");
		if ((typs == null) || (typs.length <= 0)) {
			return false;
		}
		// Starts at 2 to skip the null entries; subtypes are tried in table order, so amr wins
		// over wav when both are supported, and formatIndex stays 0 if none matches.
		for (int f = 2; f < mimeSubtypes.length; f++) {
			for (int i = 0; i < typs.length; i++) {
				if ((typs[i] != null) && (typs[i].startsWith("audio/" + mimeSubtypes[f]))) {
					formatIndex = f;
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * MIME подтипы для "audio/...", индекс - номер формата
	 */
	private static String[] mimeSubtypes = new String[]{
			null,
			null,
			"amr",
			"mpeg",
			"wav",
			"x-wav"};
	private RecordControl recordControl;
	private ByteArrayOutputStream bytes;
	private Player player;
	private String captureLocator;
	private String[] encodings;
	/**
	 * updateElapsed stops recording once elapsedMs reaches this; a value of zero or less would
	 * turn the limit off.
	 */
	private long maxDurationMs;
	private long elapsedMs;
	private boolean recording = false;
	private String errorMessage;
	private Vector recordings;
	/**
	 * -1 means nothing is playing; buildMenu keeps its timer running while it is 0 or more.
	 */
	private int playingIndex;
	private ByteArrayInputStream stream;
	private Player playbackPlayer;


	public final void startRecording(String requestedEncoding, long maxDurationMs) {
		// The limit is set to 300000 ms, five minutes.
		this.maxDurationMs = 300000;//5 минут
		elapsedMs = 0;
		try {
			errorMessage = null;
			// A non-null requested encoding replaces the detected one, e.g. "encoding=pcm" gives
			// the locator plus "?encoding=pcm"; null keeps the stored form.
			player = Manager.createPlayer(captureLocator + ((requestedEncoding != null) ? "?" + requestedEncoding : encoding));
			player.realize();
			recordControl = (RecordControl) player.getControl("RecordControl");
			bytes = new ByteArrayOutputStream();
			// The record stream must be set before startRecord; captured data builds up in bytes
			// until stopRecording commits it.
			recordControl.setRecordStream(bytes);
			recordControl.startRecord();
			player.start();
			recording = true;
			// A null argument keeps the detected encoding; the stored form keeps its leading "?".
			encoding = (requestedEncoding != null) ? "?" + requestedEncoding : encoding;
			playingIndex = -1;
		} catch (Exception e) {
			// On failure recording stays false and the message is shown by buildMenu.
			errorMessage = e.getMessage();
			e.printStackTrace();
		}
	}


	public final void stopRecording() {
		try {
			errorMessage = null;
			if (recording) {
				// Cleared first, so a failure below does not leave later calls trying to stop the
				// same recorder again.
				recording = false;
				recordControl.stopRecord();
				// commit finishes writing into bytes, so only after it does the array copied below
				// hold the whole clip.
				recordControl.commit();
				player.stop();
				player.close();
				byte[] buf = bytes.toByteArray();
				recordings.addElement(buf);
				player = null;
			}
		} catch (OutOfMemoryError ome) {
			ome.printStackTrace();
			MainCanvas.addMessage("Ошибка!", "Не хватает памяти для сохранения данных!\nПопробуйте записывать клипы покороче, или в другом формате.");
		} catch (Throwable e) {
			errorMessage = e.getMessage();
			e.printStackTrace();
		}
	}


	public final void updateElapsed(long deltaMs) {
		if (recording) {
			elapsedMs += deltaMs;
			// Example: with 500 ms ticks, the 600th call reaches 300000 and stops the recording.
			if ((maxDurationMs > 0) && (elapsedMs >= maxDurationMs)) {
				stopRecording();
			}
		}
	}


	public final byte[] getRecording(int index) {
		// Indices at or past the end give null; Vector.elementAt throws for negative ones.
		return (index < recordings.size()) ? (byte[]) recordings.elementAt(index) : null;
	}


	public final void playRecording(int index) {
		try {
			errorMessage = null;
			if (playbackPlayer != null) {
				// Only one playback player is kept, so an active one is stopped and closed first.
				stopPlayback();
			}
			byte[] buf;
			if ((buf = getRecording(index)) != null) {
				stream = new ByteArrayInputStream(buf);
				// A null type lets Manager detect the format from the data.
				if (mimeSubtypes[formatIndex] == null) {
					playbackPlayer = Manager.createPlayer(stream, null);
				} else {
					playbackPlayer = Manager.createPlayer(stream, "audio/" + mimeSubtypes[formatIndex]);
				}
				playbackPlayer.addPlayerListener(this);
				playbackPlayer.prefetch();
				playbackPlayer.realize();
				playbackPlayer.start();
			}
			playingIndex = index;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public final void stopPlayback() {
		errorMessage = null;
		if (playbackPlayer != null) {
			try {
				playbackPlayer.stop();
				playbackPlayer.close();
				playbackPlayer = null;
				playingIndex = -1;
			} catch (Exception e) {
			}
		}
	}


	/**
	 * Страница управления записью: выбор формата, список записей или ход записи
	 */
	public final Page buildMenu(boolean atTop) {
		Page menu = new Page("Запись аудио");
		String enc = this.encoding;
		// Only a started player counts, so one already closed by playerUpdate is not treated as
		// active.
		boolean playing = playbackPlayer != null && playbackPlayer.getState() == Player.STARTED;
		if (enc.length() > 0) {
			if (enc.startsWith("?encoding")) {
				// Drops "?encoding=" (10 chars), then '&' becomes a space:
				// "?encoding=amr&rate=8000" shows as "amr rate=8000".
				enc = enc.substring(10);
			}
			enc = enc.replace('&', ' ');
		}
		// Three layouts: format choice plus the recording list when idle, a listening notice while
		// playing, and progress while recording.
		if (!recording) {
			if (!playing) {
				menu.addElement(new TextItem("Выберите формат:"));
				SelectItem formatChoice = new SelectItem("Формат записи", "По умолчанию", 0, encodings);
				formatChoice.index = 1;
				menu.addElement(formatChoice);
				menu.addElement(new ColorBlock(20, 3, -2));
				menu.addElement(new ColorBlock(MainCanvas.contentWidth - 6, 1, Palette.color(14)));
				menu.leftAction = new byte[]{1, 0, 14};
				menu.title = "Запись";
				if (recordings.size() > 0) {
					for (int i = 0; i < recordings.size(); i++) {
						byte[] buf = (byte[]) recordings.elementAt(i);
						String label = "Запись " + (buf.length / 1024) + " Кб";
						// Hash of the array's toString, kept in item.index and packed into the
						// item's action after the recording index.
						int hash = buf.toString().hashCode();
						LabelItem item = new LabelItem(label,
								new byte[]{1, 0, 22, 0, 0, 0, (byte) i, Borders.byteAt(hash, 3), Borders.byteAt(hash, 2),
										Borders.byteAt(hash, 1), Borders.byteAt(hash, 0)});
						item.index = hash;
						menu.addElement(item);
					}
				}
			} else {
				menu.addElement(new TextItem("Прослушивание...\nЗапись " + (playingIndex + 1)));
			}
		} else {
			menu.addElement(new TextItem("Запись в формате: " + enc));
			menu.addElement(new TextItem("Записано секунд: " + (elapsedMs / 1000L)));
			// Puts the selection on the elapsed-seconds line.
			menu.selectedIndex = menu.elements.size() - 1;
			int size;
			if ((size = bytes.size()) > 0) {
				menu.addElement(new TextItem("Записано " + (size / 1024) + " Кб"));
			}
			menu.leftAction = new byte[]{1, 0, 15};
			menu.title = "Стоп";
		}
		if (playing) {
			menu.fallbackText = "Стоп";
			menu.rightAction = new byte[]{1, 0, 17};
		}
		if (errorMessage != null) {
			menu.addElement(new ColorBlock(20, 3, -2));
			menu.addElement(new TextItem("Произошла ошибка:\n" + errorMessage));
		}
		if (!recording && !playing) {
			menu.addElement(new ColorBlock(20, 3, -2));
			menu.addElement(new LabelItem("Мои файлы", Packet.make((short) 6201, new byte[]{0, 2})));
		}
		menu.modified = atTop;
		// пока идёт запись или воспроизведение, страница обновляется по таймеру
		if (recording || playingIndex >= 0) {
			// Refreshes every 500 ms while recording or playing so elapsed time and size stay
			// current.
			menu.timerDelay = 500;
			menu.timerAction = new byte[]{1, 0, 19};
		}
		return menu;
	}


	/**
	 * Контекстное меню записи с номером index
	 */
	public static MenuItem buildItemMenu(int index, int id) {
		MenuItem menu = new MenuItem("AudioItem");
		// index is cast to byte, so values above 127 wrap, e.g. 200 becomes -56.
		menu.addChild(new MenuItem("Прослушать", new byte[]{1, 0, 16, 0, 0, 0, (byte) index}));
		menu.addChild(new MenuItem("Отправить", new byte[]{1, 0, 20, 0, 0, 0, (byte) index}));
		menu.addChild(new MenuItem("Удалить", new byte[]{1, 0, 23, 0, 0, 0, (byte) index}));
		menu.id = id;
		menu.hasSubmenu = true;
		return menu;
	}


	public final void removeRecording(int index) {
		// Later recordings shift down by one, so indices held by menus built earlier no longer
		// match.
		recordings.removeElementAt(index);
	}


	public final void playData(byte[] data, short format) {
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			Player dataPlayer;
			// format indexes mimeSubtypes: 0 or 1 plays with no type; values outside 0 to 5 throw
			// and are swallowed by the catch along with playback errors.
			if (mimeSubtypes[format] == null) {
				dataPlayer = Manager.createPlayer(in, null);
			} else {
				dataPlayer = Manager.createPlayer(in, "audio/" + mimeSubtypes[format]);
			}
			// The listener closes this player when it ends; it is not stored, so stopPlayback
			// cannot reach it.
			dataPlayer.addPlayerListener(this);
			dataPlayer.prefetch();
			dataPlayer.realize();
			dataPlayer.start();
		} catch (Exception e) {
		}
	}


}
