package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The interface skin bundle (images, sound) that the server sends in packet 401, kept in its own
 * record store and looked up by name.hashCode().
 *
 * Store layout: record 1 is the index, an int count followed by count pairs of (int name hash,
 * int record id); every other record holds the bytes of one entry. put only collects entries;
 * commit writes them and then the index, and getStatus is StoreState.BUSY meanwhile. An entry
 * is visible to hasEntry and readResource once committed.
 */
public final class InterfaceSkin {
	private final String storeName;
	private RecordStore store;

	/** name hash (Integer) -> record id (Integer) of every committed entry. */
	private final Hashtable index = new Hashtable();

	/** Entries kept in the heap after a read or put with keepInMemory. */
	private final Hashtable memory = new Hashtable();

	/** Entries put since the last commit: {Integer hash, byte[] data, Boolean keepInMemory}. */
	private Vector pending = new Vector();

	private volatile int status = StoreState.IDLE;

	public InterfaceSkin(String storeName) {
		this.storeName = storeName;
		open();
	}

	private synchronized void open() {
		index.clear();
		try {
			store = RecordStore.openRecordStore(storeName, true);
			if (store.getNumRecords() == 0) {
				writeIndex();
			} else {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					Integer hash = new Integer(in.readInt());
					index.put(hash, new Integer(in.readInt()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Writes the index as record 1 (added as the first record of a new store). */
	private void writeIndex() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(index.size());
		for (Enumeration e = index.keys(); e.hasMoreElements();) {
			Integer hash = (Integer) e.nextElement();
			out.writeInt(hash.intValue());
			out.writeInt(((Integer) index.get(hash)).intValue());
		}
		byte[] data = bytes.toByteArray();
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
	}

	/** StoreState.BUSY while commit writes, else StoreState.IDLE. */
	public int getStatus() {
		return status;
	}

	public boolean hasEntry(int nameHash) {
		return index.containsKey(new Integer(nameHash));
	}

	/**
	 * Bytes of the entry with this name hash, or null. With keepInMemory they stay in the heap for
	 * the next read.
	 */
	public synchronized byte[] readResource(int nameHash, boolean keepInMemory) {
		Integer key = new Integer(nameHash);
		byte[] data = (byte[]) memory.get(key);
		if (data == null && index.containsKey(key)) {
			try {
				data = store.getRecord(((Integer) index.get(key)).intValue());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (keepInMemory && data != null) {
				memory.put(key, data);
			}
		}
		return data;
	}

	/**
	 * The image stored under name.hashCode(); else the jar file "/" + name; else null.
	 */
	public Image getImage(String name) {
		byte[] data = readResource(name.hashCode(), false);
		try {
			if (data != null) {
				return Image.createImage(data, 0, data.length);
			}
			return Image.createImage("/" + name);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Empties the bundle (packet 72 with id 0): the store is deleted and made again.
	 */
	public synchronized void clear() {
		pending = new Vector();
		memory.clear();
		try {
			store.closeRecordStore();
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		open();
	}

	/**
	 * Starts a new fill of about bytes bytes of entries: entries put and not committed are dropped.
	 */
	public synchronized void reserve(int bytes) {
		pending = new Vector();
	}

	/**
	 * Adds an entry for the next commit; a committed entry with the same hash is replaced then. The
	 * time stamp and version are taken as the bundle packet gives them and not stored.
	 */
	public synchronized void put(int nameHash, byte[] data, long timestamp, int version, boolean keepInMemory) {
		if (data != null) {
			pending.addElement(new Object[] { new Integer(nameHash), data, new Boolean(keepInMemory) });
		}
	}

	/**
	 * Writes the entries put since the last commit, then the index; BUSY meanwhile.
	 */
	public synchronized void commit() {
		status = StoreState.BUSY;
		try {
			for (int i = 0; i < pending.size(); i++) {
				Object[] entry = (Object[]) pending.elementAt(i);
				Integer key = (Integer) entry[0];
				byte[] data = (byte[]) entry[1];
				Integer id = (Integer) index.get(key);
				if (id != null) {
					store.setRecord(id.intValue(), data, 0, data.length);
				} else {
					index.put(key, new Integer(store.addRecord(data, 0, data.length)));
				}
				if (((Boolean) entry[2]).booleanValue()) {
					memory.put(key, data);
				} else {
					memory.remove(key);
				}
			}
			pending = new Vector();
			writeIndex();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			status = StoreState.IDLE;
		}
	}
}
