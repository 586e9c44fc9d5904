package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A group of radio buttons read from a page (tag 0x14 of a check box): selecting one clears the
 * others, and a form writes the index of the selected one.
 */
public final class GroupStore {
	private static final Hashtable groups = new Hashtable();
	private final Vector members = new Vector();

	/** The group with this id, created when absent. */
	public static GroupStore get(byte id) {
		Byte key = new Byte(id);
		GroupStore group = (GroupStore) groups.get(key);
		if (group == null) {
			group = new GroupStore();
			groups.put(key, group);
		}
		return group;
	}

	/** Forgets the group, so that a later page with the same id starts a new one. */
	public static void deleteGroup(byte id) {
		groups.remove(new Byte(id));
	}

	public final void add(RadioButton button) {
		members.addElement(button);
	}

	/** Position of the button in the order the buttons were added. */
	public final byte indexOf(RadioButton button) {
		return (byte) members.indexOf(button);
	}

	public final void clearSelection() {
		for (int i = 0; i < members.size(); i++) {
			((RadioButton) members.elementAt(i)).selected = false;
		}
	}
}
