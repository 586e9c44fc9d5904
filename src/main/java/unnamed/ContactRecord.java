package unnamed;

import java.util.Vector;

/**
 * A phone-book contact: its ContactField values in the order they were read. The serialised form
 * (toString) is the fields' serialised forms joined by '\n'; it holds no '\r', which separates
 * contacts in the backup (ContactListScreen, "Options" record 22).
 */
public final class ContactRecord {
	public Vector fields = new Vector();

	public ContactField fieldAt(int index) {
		return (ContactField) fields.elementAt(index);
	}

	public void addField(ContactField field) {
		fields.addElement(field);
	}

	/** The serialised field that starts with prefix, e.g. "4;105;", or null. */
	public String getValue(String prefix) {
		for (int i = 0; i < fields.size(); i++) {
			String value = fieldAt(i).toString();

			if (value.startsWith(prefix)) {
				return value;
			}
		}
		return null;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < fields.size(); i++) {
			if (i > 0) {
				sb.append('\n');
			}
			sb.append(fieldAt(i).toString());
		}
		return sb.toString();
	}
}
