package javax.microedition.pim;

/**
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), which no registry serves.
 * Only the contact list exists. It lives in one file, so contacts outlast a restart of the
 * emulator: the path in the system property "pim.contacts.file", otherwise
 * ${user.home}/.microemulator/pim/contacts.db.
 */
public abstract class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;
	public static final int WRITE_ONLY = 2;
	public static final int READ_WRITE = 3;

	private static PIM instance;

	protected PIM() {
	}

	public static synchronized PIM getInstance() {
		if (instance == null) {
			instance = new PIM() {
				public PIMList openPIMList(int pimListType, int mode) throws PIMException {
					if (pimListType != CONTACT_LIST) {
						throw new PIMException("only the contact list is supported");
					}
					return new FileContactList(mode);
				}
			};
		}
		return instance;
	}

	public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}
