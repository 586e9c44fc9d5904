package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import ru.belrivex.mobile.MainCanvas;

/**
 * Two-level image cache: images in heap and bytes in the "Cache" record store. Record 1 holds the
 * block count in its first byte, and records 2 onward are RecordTable blocks mapping key hashes to
 * record ids. A background thread sends queued requests and persists writes.
 */
public final class ImageCache implements Runnable {
	private static ImageCache instance;

	public static ImageCache get() {
		if (instance != null) return instance;
		return instance = new ImageCache();
	}

	private ImageCache() {
		try {
			heapCache = new Hashtable();
			pendingWrites = new Hashtable();
			requestQueue = new Vector();
			listeners = new Vector();
			dirtyBlocks = new Vector();
			store = RecordStore.openRecordStore("Cache", true);
			if (store.getNumRecords() > 0) {
				byte[] info = store.getRecord(1);
				if (info != null && info.length > 0) {
					// info[0] is a signed byte, so at most 127 blocks are read.
					blocks = new RecordTable[info[0]];
					for (int i = 0; i < blocks.length; i++) {
						blocks[i] = new RecordTable(store.getRecord(i + 2));
					}
				} else {
					initStore();
				}
			} else {
				initStore();
			}
		} catch (RecordStoreException rsEx) {
			rsEx.printStackTrace();
			// A store that cannot be opened or read leaves no blocks: images are kept in heap only.
			blocks = new RecordTable[0];
		}
		// The worker thread sends the queued requests with or without a store; with no blocks it
		// writes nothing.
		new Thread(this).start();
	}

	private void initStore() {
		try {
			blocks = new RecordTable[16];
			// The header is added first so it gets record id 1 in a new store, and the blocks get
			// 2..17. This matches the i + 2 and blockIndex + 2 used elsewhere.
			store.addRecord(new byte[]{16, 0, 0, 0, 0}, 0, 5);
			for(int i = 0; i < 16; i++) {
				blocks[i] = new RecordTable(16);
				byte[] recordData = blocks[i].getData();
				store.addRecord(recordData, 0, recordData.length);
			}
		} catch (Exception ex) {
			// A store that fills up here leaves no blocks, as in the constructor.
			blocks = new RecordTable[0];
		}
	}

	private byte[] readRecord(int keyHash) {
		int index = 0;
		byte[] result = null;
		for (int i = 0; i < blocks.length; i++) {
			index = blocks[i].lookup(keyHash);
			// Record ids start at 1, so 0 or less means this block has no entry for the key.
			if (index > 0) break;
		}
		if (index > 0) {
			try {
				result = store.getRecord(index);
			} catch (RecordStoreException rsEx) {
				rsEx.printStackTrace();
			}
		}
		return result;
	}

	private int writeRecord(int recordId, byte[] data) {
		int foundAt = recordId;
		try {
			// A positive id overwrites that record. Otherwise a new record is added and its id
			// returned. On failure the passed id comes back, which is 0 for an add.
			if (recordId > 0) {
				store.setRecord(recordId, data, 0, data.length);
			} else {
				foundAt = store.addRecord(data, 0, data.length);
			}
		} catch (Exception ex) {
		}
		return foundAt;
	}

	public final Image load(final String url, final ImageListener listener) {
		return load(url, listener, 0, 0);
	}

	public final Image load(final String url, final ImageListener listener, final int width, final int height) {
		Image image = null;
		if (url == null || url.trim().equals("")) {
			return null;
		}

		// get our cache key
		String cacheKey = width > 0 || height > 0 ? url + "?" + width + "x" + height : url;

		// try to get image from memory
		Integer hk = new Integer(cacheKey.hashCode());
		if (heapCache.containsKey(hk)) {
			image = (Image) heapCache.get(hk);
		// no, image is not cached in memory
		} else if (url.startsWith(JAR_PREFIX)) {
			try {
				image = Image.createImage(url.substring(6));
				heapCache.put(hk, image);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			byte[] data = readRecord(cacheKey.hashCode());
			if (data != null) {
				image = Image.createImage(data, 0, data.length);
				heapCache.put(hk, image);
			} else {
				// The queue holds pairs of url then int[] size, and run counts requests as size >>
				// 1. A sized request is queued again even if the url is already present.
				// Under the queue's lock, so the worker never sends a url without its size.
				synchronized (requestQueue) {
					if (!requestQueue.contains(url) || width > 0 || height > 0) {
						requestQueue.addElement(url);
						requestQueue.addElement(new int[] {width, height});
					}
				}
				// The listener is kept even when nothing new is queued. null is returned now, and
				// the image arrives later through deliver.
				listeners.addElement(listener);
			}
		}
		return image;
	}

	public final void run() {
		while (!MainCanvas.exitRequested && running) {
			synchronized(requestQueue) {
				// Queued requests go out only after requestFlush, then the queue is emptied.
				if (flushRequested && requestQueue.size() > 0) {
					Packet request = new Packet((short) 400);
					request.writeShort((short) (requestQueue.size() >> 1));
					for (int i = 0; i < requestQueue.size(); i++) {
						Object url = requestQueue.elementAt(i);
						if (url instanceof String) { // url or thumb
							request.writeString((String) url);
						} else { // thumb size
							int[] imageSize = (int[]) url;
							// A thumb size is sent as flag 1 plus two ints; a full image gets flag
							// 0 alone.
							if (imageSize[0] > 0 || imageSize[1] > 0) {
								request.writeByte((byte) 1);
								request.writeInt(imageSize[0]);
								request.writeInt(imageSize[1]);
							} else {
								request.writeByte((byte) 0);
							}
						}
					}
					Navigator.send(request);
					requestQueue.removeAllElements();
					flushRequested = false;
				} else if (flushRequested) {
					flushRequested = false;
				}
			}

			synchronized (pendingWrites) {
				if (!pendingWrites.isEmpty()) {
					// insert cache entries
					for (Enumeration e = pendingWrites.keys(); e.hasMoreElements();) {
						Integer hash = (Integer) e.nextElement();
						byte[] imageData = (byte[]) pendingWrites.get(hash);
						int urlHash = hash.intValue();

						boolean added = false;

						// reuse a free slot of a block if there is one
						for (int i = 0; i < blocks.length; i++) {
							if (blocks[i].getReusableCount() > 0) {
								int freeSlot = blocks[i].peekFreeSlot();
								writeRecord(freeSlot, imageData);
								blocks[i].insert(urlHash, freeSlot, imageData.length);
								this.dirtyBlocks.addElement(new Integer(i));
								added = true;
								break; // out of for
							}
						}

						if (added) continue; // to next url

						// otherwise add a new record and register it in a block with free space
						for (int i = 0; i < blocks.length; i++) {
							if (blocks[i].getFreeCount() > 0) {
								int imageIndex = writeRecord(0, imageData);
								blocks[i].insert(urlHash, imageIndex, imageData.length);
								this.dirtyBlocks.addElement(new Integer(i));
								added = true;
								break; // out of for
							}
						}
					}
					// all requests placed into cache blocks
					pendingWrites.clear();
				}
			}

			Borders.pause(10);

			// update rms-ed blocks
			synchronized (this.dirtyBlocks) {
				int lastBlock = -1;
				for (int i = 0; i < this.dirtyBlocks.size(); i++) {
					int blockIndex = ((Integer) this.dirtyBlocks.elementAt(i)).intValue();
					if (blockIndex != lastBlock) {
						byte[] blockData = blocks[blockIndex].getData();
						try {
							store.setRecord(blockIndex + 2, blockData, 0, blockData.length);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						lastBlock = blockIndex;
					}
				}

				this.dirtyBlocks.removeAllElements();
				Borders.pause(10);
			}

			Borders.pause(500);
		}

		try {
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	public final void close() {
		running = false;
		try {
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Decodes once and notifies every listener whose url matches, even with a null image on decode
	 * failure. Matched listeners are removed, and i-- keeps the scan from skipping the next one.
	 */
	public final void deliver(int urlHash, byte[] data) {
		if (data == null) return;
		Image image = null;
		try {
			image = Image.createImage(data, 0, data.length);
		} catch (Exception pngEx) {
			image = null;
		}

		for (int i = 0; i < listeners.size(); i++) {
			ImageListener lsn = (ImageListener) listeners.elementAt(i);
			if (lsn.hasKey(urlHash)) {
				lsn.setImage(urlHash, image, data);
				if (image != null) {
					heapCache.put(new Integer(urlHash), image);
				}
				listeners.removeElementAt(i);
				i--;
			}
		}
	}

	/**
	 * A later call with the same hash replaces pending bytes. The worker thread writes them to the
	 * store.
	 */
	public final void storeBytes(int urlHash, byte[] data) {
		synchronized(this.pendingWrites) {
			this.pendingWrites.put(new Integer(urlHash), data);
		}
	}

	public final void requestFlush() {
		this.flushRequested = true;
	}

	private static final String JAR_PREFIX = "jar://";

	private RecordStore store;
	private RecordTable[] blocks;
	private Hashtable heapCache;
	private Hashtable pendingWrites;
	private Vector requestQueue;
	private Vector listeners; // listeners/owners
	private Vector dirtyBlocks; // which blocks to write in
	private boolean running = true;
	private boolean flushRequested = false;
}
