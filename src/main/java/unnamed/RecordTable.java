package unnamed;

/**
 * Fixed 28-byte slots, big-endian. The key is at 0, the rid at 4, the size at 8, and a time
 * stamp at 12. A key of 0 marks a slot with no entry.
 */
public final class RecordTable {
	/**
	 * binary record storage
	 */
	private byte[] data;

	/**
	 * slots with no key that keep a record id, to be reused
	 */
	private int reusableCount = 0;

	private int freeCount = 0;

	public RecordTable(final byte[] encodedBytes) {
		this.data = encodedBytes;
		reusableCount = 0;

		// Counts only slots whose key is 0: those with a positive rid as reusable, the rest as free.
		// The length must be a multiple of 28.
		for (int index = 0; index < data.length; index += 28) {
			final int key = RecordTable.readInt(data, index);
			if (key == 0) {
				final int stored = RecordTable.readInt(data, index
						+ 4);

				if (stored > 0) {
					reusableCount++;
				} else {
					freeCount++;
				}
			}
		}
	}

	public RecordTable(final int len) {
		// Holds 16 slots of 28 bytes.
		this.data = new byte[448];
		for (int i = 0; i < data.length; i++) {
			data[i] = 0;
		}

		freeCount = 16;
	}

	public final int getReusableCount() {
		return reusableCount;
	}

	public final int getFreeCount() {
		return freeCount;
	}

	/**
	 * Returns the rid of the first slot holding key and refreshes its stamp. Returns 0 if no
	 * slot holds it.
	 */
	public final int lookup(final int key) {
		int value = 0;

		for (int index = 0; index < data.length; index += 28) {
			final int slotKey = RecordTable.readInt(data, index);
			if (slotKey == key) {
				value = RecordTable.readInt(data, index + 4);
				RecordTable.writeLong(data, index + 12, System.currentTimeMillis());
				break;
			}
		}

		return value;
	}

	/**
	 * @param key
	 * @param rid
	 * @param size
	 * @return rid when its slot is reused, otherwise the slot index
	 */
	public final int insert(final int key, final int rid,
			final int size) {
		int newIndex = 0;

		final long stamp = System.currentTimeMillis();
		for (int index = 0; index < data.length; index += 28) {
			final int slotKey = RecordTable.readInt(data, index);
		
			// Takes the first key-0 slot without a positive rid, or any key-0 slot while
			// reusableCount is 0 or less. A positive rid equal to the slot's rid returns rid.
			// Otherwise the slot index is returned, which is also 0 when nothing fits. Fields are
			// written only if the slot's rid is 0.
			if (slotKey == 0
					&& (reusableCount <= 0 || RecordTable.readInt(data,
							index + 4) <= 0)) {
				if (rid > 0 && RecordTable.readInt(data, index + 4) == rid) {
					RecordTable.writeInt(data, index, key);
					RecordTable.writeInt(data, index + 8, size);
					RecordTable.writeLong(data, index + 12, stamp);
					return rid;
				} else {
					if (RecordTable.readInt(data, index + 4) == 0) {
						RecordTable.writeInt(data, index,
								key);
						RecordTable.writeInt(data, index + 4, rid);
						RecordTable.writeInt(data, index + 8, size);
						RecordTable.writeLong(data, index + 12,
								stamp);
						freeCount--;
					}
					newIndex = index / 28;
					break;
				}
			}
		}
		return newIndex;
	}

	/**
	 * Returns an rsIndex of the next available record or 0 if no records are
	 * available
	 * 
	 * @return
	 */
	public final int peekFreeSlot() {
		for (int i = 0; i < RecordTable.this.data.length; i += 28) {
			if (RecordTable.readInt(data, i) == 0
					&& RecordTable.readInt(data, i + 4) > 0) {
				return RecordTable.readInt(data, i + 4);
			}
		}
		return 0;
	}

	/**
	 * Reads an integer value from byte array
	 */
	private static int readInt(final byte[] source, final int startFrom) {
		return (source[startFrom] & 0xFF) << 24
				| (source[startFrom + 1] & 0xFF) << 16
				| (source[startFrom + 2] & 0xFF) << 8
				| source[startFrom + 3] & 0xFF;
	}

	/**
	 * Writes an integer value to a byte array
	 * 
	 * @param source
	 * @param startFrom
	 * @param intValue
	 */
	private static void writeInt(final byte[] source, final int startFrom,
			final int intValue) {
		source[startFrom] = (byte) (intValue >>> 24);
		source[startFrom + 1] = (byte) (intValue >> 16);
		source[startFrom + 2] = (byte) (intValue >> 8);
		source[startFrom + 3] = (byte) intValue;
	}

	private static void writeLong(final byte[] source, final int startFrom,
			final long longValue) {
		writeInt(source, startFrom, (int) (longValue >> 32));
		// The low half goes to offset +8, so a stamp at 12 occupies bytes 12-15 and 20-23.
		writeInt(source, startFrom + 8, (int) longValue);
	}

	/**
	 * @return the data
	 */
	public final byte[] getData() {
		return data;
	}

}
