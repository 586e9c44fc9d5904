package javax.microedition.pim;

/**
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), which no registry serves:
 * the phone's contact list.
 */
public interface ContactList extends PIMList {
	Contact createContact();

	void removeContact(Contact contact) throws PIMException;
}
