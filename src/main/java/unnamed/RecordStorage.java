/*
 * Static helpers that store single values in numbered records of MIDP record stores, opening and
 * closing the store on each call. Callers use 0-based numbers, turned into record ids from 1 by
 * adding 1; integers and shorts are kept low byte first, and the read helpers return a default
 * when a record is missing or has the wrong length.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class RecordStorage {
	private static int size = 0;

	private static int available = 0;

	/**
	 * True only when the store exists and has records; then its size and free space are cached in
	 * the static fields. A missing store is not created.
	 */
	public static boolean loadStoreInfo(final String fileName) {
		boolean exists = false;

		try {
			RecordStore recordStore = null;

			final boolean createIfNecessary = false;
			if ((recordStore = RecordStore.openRecordStore(fileName,
					createIfNecessary)) != null) {
				if (recordStore.getNumRecords() > 0) {
					exists = true;
					size = recordStore.getSize();
					available = recordStore.getSizeAvailable();
				}
				recordStore.closeRecordStore();
			}
		} catch (final Exception e) {

			// failed to load the store

		}

		return exists;
	}

	public static void writeRecord(final String fileName,
			final int recNo,
			final byte[] data) {
		try {
			final RecordStore recordStore = RecordStore.openRecordStore(
					fileName, true);

			try {
				recordStore.setRecord(recNo + 1, data, 0, data.length);
			} catch (final InvalidRecordIDException e) {
				while (recNo > recordStore.getNumRecords()) {
					final byte[] empty = new byte[1];
					recordStore.addRecord(empty, 0, empty.length);
				}
				recordStore.addRecord(data, 0, data.length);
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public static void writeString(final String fileName, final int recNo,
			final String value) {
		writeRecord(fileName, recNo, value.getBytes());
	}

	public static void writeInt(final String fileName, final int recNo,
			final int intValue) {
		writeRecord(fileName, recNo,
				new byte[] { (byte) (intValue), (byte) (intValue >> 8),
						(byte) (intValue >> 16), (byte) (intValue >>> 24) });
	}

	public static void writeShort(final String fileName, final int recNo,
			final short shortValue) {
		writeRecord(fileName, recNo,
				new byte[] { (byte) (shortValue), (byte) (shortValue >> 8) });
	}

	public static void writeBoolean(final String fileName, final int recNo,
			final boolean boolValue) {
		writeRecord(fileName, recNo,
				new byte[] { (byte) ((boolValue) ? 1 : 0) });
	}

	public static byte[] readRecord(final String fileName, final int recNo) {
		RecordStore recordStore = null;
		byte[] result = null;

		try {
			recordStore = RecordStore.openRecordStore(fileName, false);
			result = recordStore.getRecord(recNo + 1);
		} catch (final Exception e) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (final Exception e) {
			}
		}

		return result;
	}

	public static String readString(final String fileName, final int recNo) {
		String result = null;
		final byte[] data = readRecord(fileName, recNo);
		if (data != null) {
			// A first byte of 0 reads as null, which also covers the zero padding records.
			if ((data.length > 0) && data[0] != 0) {
				result = new String(data);
			}
		}
		return result;
	}

	public static int readInt(final String fileName, final int recNo) {
		// Gives -1 for a missing record or one that is not exactly 4 bytes.
		int result = -1;
		final byte[] data = readRecord(fileName, recNo);
		if (data != null) {
			if (data.length == 4) {
				result = toUnsigned(data[0]) | toUnsigned(data[1]) << 8
						| toUnsigned(data[2]) << 16 | toUnsigned(data[3]) << 24;
			}
		}
		return result;
	}

	public static short readShort(final String fileName, final int recNo) {
		short result = -1;
		final byte[] data = readRecord(fileName, recNo);
		if (data != null) {
			if (data.length == 2) {
				result = (short) (toUnsigned(data[0]) | toUnsigned(data[1]) << 8);
			}
		}
		return result;
	}

	public static boolean readBoolean(final String fileName, final int recNo) {
		boolean result = false;
		final byte[] data = readRecord(fileName, recNo);
		if (data != null) {
			if (data.length > 0) {
				result = (int) (data[0]) > 0;
			}
		}
		return result;
	}

	/**
	 * Maps a signed byte to 0 to 255, e.g. -1 to 255, so shifted bytes bring no sign bits into the
	 * result.
	 */
	private static short toUnsigned(final byte number) {
		if (number >= 0) {
			return number;
		}
		return (short) (number + 256);
	}
}
