package javax.microedition.pim;

/**
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), which no registry serves.
 * Only the contact list exists. It lives in one file, so contacts outlast a restart of the
 * emulator: the path in the system property "pim.contacts.file", otherwise
 * ${user.home}/.microemulator/pim/contacts.db.
 */
public class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int READ_WRITE = 3;

	public static PIM getInstance() {
		return new PIM();
	}

	public PIMList openPIMList(int pimListType, int mode) throws PIMException {
		return new FileContactList();
	}
}
