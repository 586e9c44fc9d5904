/*
 * Keeps a contact's field values in one Vector, in the order they were added, and hands commit to
 * its FileContactList.
 */
package javax.microedition.pim;

import java.util.Vector;

/**
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), which no registry serves:
 * a contact of FileContactList. Its values are kept in the order they were added; commit writes
 * them to the list's file.
 */
final class FileContact implements Contact {
	/** One value of a field: its attributes and a String, Long, Integer, Boolean or String[]. */
	static final class Value {
		final int field;
		final int attributes;
		final Object value;

		Value(int field, int attributes, Object value) {
			this.field = field;
			this.attributes = attributes;
			this.value = value;
		}
	}

	private final FileContactList list;
	final Vector values;

	FileContact(FileContactList list, Vector values) {
		this.list = list;
		this.values = (values != null) ? values : new Vector();
	}

	static String uidOf(Vector values) {
		for (int i = 0; i < values.size(); i++) {
			Value v = (Value) values.elementAt(i);
			if (v.field == UID) {
				return (String) v.value;
			}
		}
		return null;
	}

	String uid() {
		return uidOf(values);
	}

	public int[] getFields() {
		Vector fields = new Vector();
		for (int i = 0; i < values.size(); i++) {
			Integer field = new Integer(((Value) values.elementAt(i)).field);
			if (!fields.contains(field)) {
				fields.addElement(field);
			}
		}
		int[] result = new int[fields.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Integer) fields.elementAt(i)).intValue();
		}
		return result;
	}

	public int countValues(int field) {
		int count = 0;
		for (int i = 0; i < values.size(); i++) {
			if (((Value) values.elementAt(i)).field == field) {
				count++;
			}
		}
		return count;
	}

	private Value valueAt(int field, int index) {
		int count = 0;
		for (int i = 0; i < values.size(); i++) {
			Value v = (Value) values.elementAt(i);
			if (v.field == field && count++ == index) {
				return v;
			}
		}
		throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
	}

	private Object get(int field, int index) {
		return valueAt(field, index).value;
	}

	public int getAttributes(int field, int index) {
		return valueAt(field, index).attributes;
	}

	public String getString(int field, int index) {
		return (String) get(field, index);
	}

	public long getDate(int field, int index) {
		return ((Long) get(field, index)).longValue();
	}

	public int getInt(int field, int index) {
		return ((Integer) get(field, index)).intValue();
	}

	public boolean getBoolean(int field, int index) {
		return ((Boolean) get(field, index)).booleanValue();
	}

	public String[] getStringArray(int field, int index) {
		return (String[]) get(field, index);
	}

	/**
	 * Nothing here checks the field's data type, unlike JSR-75, whose add methods throw
	 * IllegalArgumentException for a field that is not of that method's type.
	 */
	private void add(int field, int attributes, Object value) {
		values.addElement(new Value(field, attributes, value));
	}

	public void addString(int field, int attributes, String value) {
		add(field, attributes, value);
	}

	public void addDate(int field, int attributes, long value) {
		add(field, attributes, new Long(value));
	}

	public void addInt(int field, int attributes, int value) {
		add(field, attributes, new Integer(value));
	}

	public void addBoolean(int field, int attributes, boolean value) {
		add(field, attributes, value ? Boolean.TRUE : Boolean.FALSE);
	}

	public void addStringArray(int field, int attributes, String[] value) {
		add(field, attributes, value);
	}

	public void removeValue(int field, int index) {
		values.removeElement(valueAt(field, index));
	}

	public void commit() throws PIMException {
		list.commit(this);
	}
}
