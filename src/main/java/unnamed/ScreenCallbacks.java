package unnamed;

/**
 * Callbacks of the phone-book screen (ContactListScreen). ContactController reports every contact
 * it reads, and a new blank one, through addEntry; EditForm hands the edited contact back through
 * saveContact.
 */
public interface ScreenCallbacks {
	/** A contact under its PIM UID; a null key opens the edit form for a new contact. */
	void addEntry(String key, ContactRecord contact);

	/** Takes the edited text of the form back into the contact and stores it. */
	void saveContact(ContactRecord contact);
}
