package unnamed;

import java.util.Enumeration;

final class ItemEnumerator implements Enumeration {
	private int index, subIndex;
	private final boolean onlyVisible;
	private final ItemList owner;


	ItemEnumerator(ItemList owner, boolean onlyVisible) {
		this.owner = owner;
		this.onlyVisible = onlyVisible;
		index = 0;
		// subIndex -1 means the section itself is the current element. Values 0 and up are its
		// items.
		subIndex = -1;
	}


	public boolean hasMoreElements() {
		if (current() != null) {
			return true;
		} else {
			return false;
		}
	}


	private Selectable current() {
		UserGroup curr = owner.getSection(index);
		if (curr == null || subIndex < 0) {
			return curr;
		} else {
			return curr.getItem(subIndex);
		}
	}


	public Object nextElement() {
		Selectable curr = current();
		UserGroup section = owner.getSection(index);
		subIndex++;
		// After the section header, a collapsed section (when onlyVisible) or one past its last item
		// moves on to the next section. Enumeration ends when getSection returns null.
		if (section == null || (onlyVisible && !section.isExpanded()) || subIndex >= section.getSize()) {
			index++;
			subIndex = -1;
		}
		return curr;
	}

}
