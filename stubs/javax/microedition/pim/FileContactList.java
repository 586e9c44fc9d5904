package javax.microedition.pim;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), which no registry serves:
 * the contact list behind PIM.openPIMList. All contacts are kept in one file so that they
 * outlast a restart: the path in the system property "pim.contacts.file", otherwise
 * ${user.home}/.microemulator/pim/contacts.db (start.sh points user.home at the profile's
 * phone directory). The file is read on every items() and written on every commit and removal.
 */
final class FileContactList implements ContactList {
	private static File storeFile() {
		String path = System.getProperty("pim.contacts.file");
		if (path == null || path.length() == 0) {
			path = System.getProperty("user.home") + File.separator + ".microemulator"
					+ File.separator + "pim" + File.separator + "contacts.db";
		}
		return new File(path);
	}

	public Enumeration items() throws PIMException {
		Vector stored = load().contacts;
		Vector result = new Vector();
		for (int i = 0; i < stored.size(); i++) {
			result.addElement(new FileContact(this, (Vector) stored.elementAt(i)));
		}
		return result.elements();
	}

	public boolean isSupportedField(int field) {
		return field >= Contact.ADDR && field <= Contact.URL;
	}

	public int getFieldDataType(int field) {
		switch (field) {
			case Contact.ADDR:
			case Contact.NAME:
				return PIMItem.STRING_ARRAY;
			case Contact.BIRTHDAY:
			case Contact.REVISION:
				return PIMItem.DATE;
			case Contact.CLASS:
				return PIMItem.INT;
			case Contact.PHOTO:
			case Contact.PUBLIC_KEY:
				return PIMItem.BINARY;
			default:
				return PIMItem.STRING;
		}
	}

	public Contact createContact() {
		return new FileContact(this, null);
	}

	public void removeContact(Contact contact) throws PIMException {
		Store store = load();
		store.contacts.removeElementAt(store.indexOf(((FileContact) contact).uid()));
		save(store);
	}

	/**
	 * Stores the values of a contact, replacing the stored contact with the same UID. A contact
	 * without a UID gets a new one, added to its values, as a phone assigns it on commit.
	 */
	void commit(FileContact contact) throws PIMException {
		Store store = load();
		String uid = contact.uid();
		if (uid == null) {
			uid = String.valueOf(store.nextUid++);
			contact.addString(Contact.UID, PIMItem.ATTR_NONE, uid);
		}
		int at = store.indexOf(uid);
		if (at < 0) {
			store.contacts.addElement(contact.values);
		} else {
			store.contacts.setElementAt(contact.values, at);
		}
		save(store);
	}

	/** The file's content: the next UID to hand out and the contacts, each a Vector of values. */
	private static final class Store {
		int nextUid = 1;
		Vector contacts = new Vector();

		int indexOf(String uid) {
			for (int i = 0; i < contacts.size(); i++) {
				if (uid.equals(FileContact.uidOf((Vector) contacts.elementAt(i)))) {
					return i;
				}
			}
			return -1;
		}
	}

	private Store load() throws PIMException {
		Store store = new Store();
		File file = storeFile();
		if (!file.exists()) {
			return store;
		}
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			store.nextUid = in.readInt();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				int n = in.readInt();
				Vector values = new Vector();
				for (int j = 0; j < n; j++) {
					int field = in.readInt();
					int attributes = in.readInt();
					values.addElement(new FileContact.Value(field, attributes, readValue(in, getFieldDataType(field))));
				}
				store.contacts.addElement(values);
			}
			in.close();
			return store;
		} catch (IOException e) {
			throw new PIMException("cannot read " + file + ": " + e);
		}
	}

	private void save(Store store) throws PIMException {
		File file = storeFile();
		File dir = file.getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			out.writeInt(store.nextUid);
			out.writeInt(store.contacts.size());
			for (int i = 0; i < store.contacts.size(); i++) {
				Vector values = (Vector) store.contacts.elementAt(i);
				out.writeInt(values.size());
				for (int j = 0; j < values.size(); j++) {
					FileContact.Value v = (FileContact.Value) values.elementAt(j);
					out.writeInt(v.field);
					out.writeInt(v.attributes);
					writeValue(out, getFieldDataType(v.field), v.value);
				}
			}
			out.close();
		} catch (IOException e) {
			throw new PIMException("cannot write " + file + ": " + e);
		}
	}

	private static Object readValue(DataInputStream in, int type) throws IOException {
		switch (type) {
			case PIMItem.BOOLEAN:
				return in.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
			case PIMItem.DATE:
				return new Long(in.readLong());
			case PIMItem.INT:
				return new Integer(in.readInt());
			case PIMItem.STRING_ARRAY: {
				String[] array = new String[in.readInt()];
				for (int i = 0; i < array.length; i++) {
					array[i] = in.readBoolean() ? in.readUTF() : null;
				}
				return array;
			}
			default:
				return in.readUTF();
		}
	}

	private static void writeValue(DataOutputStream out, int type, Object value) throws IOException {
		switch (type) {
			case PIMItem.BOOLEAN:
				out.writeBoolean(((Boolean) value).booleanValue());
				break;
			case PIMItem.DATE:
				out.writeLong(((Long) value).longValue());
				break;
			case PIMItem.INT:
				out.writeInt(((Integer) value).intValue());
				break;
			case PIMItem.STRING_ARRAY: {
				String[] array = (String[]) value;
				out.writeInt(array.length);
				for (int i = 0; i < array.length; i++) {
					out.writeBoolean(array[i] != null);
					if (array[i] != null) {
						out.writeUTF(array[i]);
					}
				}
				break;
			}
			default:
				out.writeUTF((String) value);
		}
	}
}
