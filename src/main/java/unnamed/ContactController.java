package unnamed;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;

/**
 * The phone book's access to the phone's contact list (JSR-75 PIM). It reads every contact into a
 * ContactRecord and reports it to the screen with addEntry(uid, record); it stores, updates and
 * deletes contacts by their PIM UID. The list is opened on first use and stays open. Errors
 * (no permission, a broken list) are printed and leave the list as it is.
 */
public final class ContactController {
	private final ScreenCallbacks owner;
	private ContactList list;
	/** TEL attribute bits kept when a contact is read; 1023 keeps all ten. */
	private int attributeMask;

	public ContactController(ScreenCallbacks owner) {
		this.owner = owner;
	}

	/**
	 * Sets the attribute mask, then reads the phone's contacts with it and hands each one that
	 * has a UID to the screen.
	 */
	public void loadContacts(int attributeMask) {
		this.attributeMask = attributeMask;

		try {
			Enumeration items = open().items();

			while (items.hasMoreElements()) {
				Contact contact = (Contact) items.nextElement();
				String uid = uidOf(contact);

				if (uid != null) {
					owner.addEntry(uid, toRecord(contact));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Opens the edit form (addEntry with a null key) for a blank contact: name, mobile, e-mail, note. */
	public void createContact() {
		ContactRecord record = new ContactRecord();
		int[][] blank = { { Contact.FORMATTED_NAME, 0 }, { Contact.TEL, Contact.ATTR_MOBILE },
				{ Contact.EMAIL, 0 }, { Contact.NOTE, 0 } };

		for (int i = 0; i < blank.length; i++) {
			ContactField field = new ContactField(PIMItem.STRING, blank[i][0], blank[i][1]);
			field.text = "";
			record.addField(field);
		}
		owner.addEntry(null, record);
	}

	/** Stores the contact under id; see storeContact. */
	public void updateContact(ContactRecord record, String id) {
		storeContact(record, id);
	}

	/**
	 * Writes the record into the contact with this UID, or into a new contact when id is null or
	 * no contact has it. A new contact (id null) gets its UID as a field and is listed through
	 * addEntry, and so is an updated one anew; a restored contact that got another UID keeps the
	 * new one in its UID field.
	 */
	public void storeContact(ContactRecord record, String id) {
		try {
			Contact contact = find(id);

			if (contact == null) {
				contact = open().createContact();
			}
			write(record, contact);
			contact.commit();

			String uid = uidOf(contact);

			if (uid == null) {
				return;
			}
			if (id == null) {
				ContactField field = new ContactField(PIMItem.STRING, Contact.UID, 0);
				field.text = uid;
				record.addField(field);
				owner.addEntry(uid, record);
			} else if (!uid.equals(id)) {
				for (int i = 0; i < record.fields.size(); i++) {
					if (record.fieldAt(i).type == Contact.UID) {
						record.fieldAt(i).text = uid;
					}
				}
			} else {
				owner.addEntry(uid, record);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Removes the contact with this UID from the phone's list, if there is one. */
	public void deleteContact(String id) {
		try {
			Contact contact = find(id);

			if (contact != null) {
				open().removeContact(contact);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ContactList open() throws PIMException {
		if (list == null) {
			list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
		}
		return list;
	}

	private String uidOf(Contact contact) {
		if (list.isSupportedField(Contact.UID) && contact.countValues(Contact.UID) > 0) {
			return contact.getString(Contact.UID, 0);
		}
		return null;
	}

	private Contact find(String id) throws PIMException {
		if (id != null) {
			Enumeration items = open().items();

			while (items.hasMoreElements()) {
				Contact contact = (Contact) items.nextElement();

				if (id.equals(uidOf(contact))) {
					return contact;
				}
			}
		}
		return null;
	}

	/** Every value of the contact except binary ones (photo, key), attributes masked by attributeMask. */
	private ContactRecord toRecord(Contact contact) {
		ContactRecord record = new ContactRecord();
		int[] fields = contact.getFields();

		for (int i = 0; i < fields.length; i++) {
			int type = fields[i];
			int kind = list.getFieldDataType(type);

			if (kind == PIMItem.BINARY) {
				continue;
			}
			for (int k = 0; k < contact.countValues(type); k++) {
				ContactField field = new ContactField(kind, type, contact.getAttributes(type, k) & attributeMask);

				switch (kind) {
					case PIMItem.BOOLEAN:
						field.flag = contact.getBoolean(type, k);
						break;
					case PIMItem.DATE:
						field.longValue = contact.getDate(type, k);
						break;
					case PIMItem.INT:
						field.intValue = contact.getInt(type, k);
						break;
					case PIMItem.STRING_ARRAY:
						field.addresses = contact.getStringArray(type, k);
						break;
					default:
						field.text = contact.getString(type, k);
				}
				record.addField(field);
			}
		}
		return record;
	}

	/**
	 * Replaces the contact's values by the record's. UID and revision are the phone's, binary
	 * values are not in the record and stay, and fields the list does not support or with another
	 * data type are left out.
	 */
	private void write(ContactRecord record, Contact contact) {
		int[] fields = contact.getFields();

		for (int i = 0; i < fields.length; i++) {
			int type = fields[i];

			if (type != Contact.UID && type != Contact.REVISION
					&& list.getFieldDataType(type) != PIMItem.BINARY) {
				for (int k = contact.countValues(type) - 1; k >= 0; k--) {
					contact.removeValue(type, k);
				}
			}
		}

		for (int i = 0; i < record.fields.size(); i++) {
			ContactField field = record.fieldAt(i);
			int type = field.type;

			if (type == Contact.UID || type == Contact.REVISION || !list.isSupportedField(type)
					|| list.getFieldDataType(type) != field.kind) {
				continue;
			}
			switch (field.kind) {
				case PIMItem.BOOLEAN:
					contact.addBoolean(type, field.attributes, field.flag);
					break;
				case PIMItem.DATE:
					contact.addDate(type, field.attributes, field.longValue);
					break;
				case PIMItem.INT:
					contact.addInt(type, field.attributes, field.intValue);
					break;
				case PIMItem.STRING_ARRAY:
					if (field.addresses != null) {
						contact.addStringArray(type, field.attributes, field.addresses);
					}
					break;
				case PIMItem.STRING:
					contact.addString(type, field.attributes, (field.text != null) ? field.text : "");
					break;
			}
		}
	}
}
