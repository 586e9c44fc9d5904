/*
 * Keeps the roster as a sorted vector of UserGroup sections, each holding its contacts, and drives
 * a grouped list view over them. The cursor is the pair selectedSection and selectedItem, where an
 * item of -1 stands for the section's own header row; stepUp, stepDown and fixSelection move it
 * past contacts that are not visible. The inherited selectedGroup is a separate top row: buildMenu
 * paints from that row down, returns the menu of the row under the cursor and records the content
 * height for the scrollbar. Edits such as addContact, addContactEntry and moveGroupContacts change
 * the sections in place, while toggleUnreadOnly and regroup build FlatRoster views from them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

public final class ItemList extends RosterScreen {
	/**
	 * Sections
	 */
	SortedVector sections;

	/**
	 * Index into sections of the section holding the cursor; a negative value makes the next
	 * stepUp or stepDown jump to the first section.
	 */
	private int selectedSection;

	/**
	 * Index of the cursor's contact within its section, or -1 when the section header itself is
	 * selected.
	 */
	private int selectedItem;

	/**
	 * размер всего контенета для скроллбара
	 */
	private int totalHeight;

	public ItemList(Messenger mc, DataInputStream inputstream) throws IOException {
		super(mc, inputstream);

		// The top row starts on the first section's header.
		this.selectedGroup = getSection(0);
	}

	public ItemList(final FlatRoster entries) {
		super(entries);

		// The flat view's selection; a contact matching it fixes the cursor position set below.
		final Selectable s = entries.getSelectedGroup();

		final SortedVector groups = entries.groupList;

		final int groupsNumber = groups.size();
		final SortedVector children = entries.itemList;

		// These local buckets shadow the field and become UserGroups only after reserveGroupList.
		// Capacity is twice the average bucket size: 10 contacts over 4 groups gives 5. There must
		// be at least one group, because both the division and the fallback to bucket 0 need one.
		final SortedVector[] sections = new SortedVector[groupsNumber];
		for (int i = 0; i < groupsNumber; i++) {
			sections[i] = new SortedVector(children.size() * 2 / groupsNumber,
					(byte) 1);
		}

		for (int i = 0; i < children.size(); i++) {
			/* распределяем контакты по группам */
			final Contact item = (Contact) children.elementAt(i);

			// Stays true when the contact's group id matches no group, which sends it to the
			// fallback bucket.
			boolean others = true;
			for (int j = 0; j < groupsNumber; j++) {
				if (item.getGroupId() == ((Group) (groups.elementAt(j))).groupId) {
					others = false;

					if (s.isSame(item)) {
						selectedSection = j;
						selectedItem = sections[j].size();
					}

					sections[j].insertSorted(item);
					break;
				}
			}
			// контакты без секции
			if (others) {
				sections[0].insertSorted(item);
				// As addContact files it: the contact takes the id of the section it is in.
				item.groupRef = ((Group) groups.elementAt(0)).groupId;
			}
		}
		// Later sorted inserts can move the selected contact, so its index is taken once all are in.
		if (s != null)
			selectedItem = sections[selectedSection].indexOf(s);

		// Replaces the sections field with an empty vector sized for the groups; each local bucket
		// is then wrapped in its own UserGroup.
		reserveGroupList(groupsNumber);
		for (int j = 0; j < groupsNumber; j++) {
			this.sections.insertSorted(new UserGroup((Group) (groups.elementAt(j)),
					sections[j]));
		}

		// The flat view has no top row while it starts on an empty group; then it is the first section.
		this.selectedGroup = entries.selectedGroup != null ? entries.selectedGroup : getSection(0);
	}

	/**
	 * Copies every contact of every section into a fresh unread-only flat view through that view's
	 * addContact, so placement follows its rules; the reserved sizes assume about 8 contacts per
	 * section.
	 */
	public final RosterScreen toggleUnreadOnly() {
		final FlatRoster copy = createUnreadView();
		copy.reserveGroupList(sections.size());
		copy.reserveContactList(sections.size() * 8);
		for (int i = 0; i < sections.size(); i++) {
			final UserGroup ug = getSection(i);

			if (ug == null) {
				continue;
			}

			final Enumeration enum1 = ug.getItems().elements();
			while (enum1.hasMoreElements()) {
				final Object item = enum1.nextElement();
				if (item != null) {
					copy.addContact((Contact) item);
				}
			}
		}

		// Only a contact selection carries over, found by login in the copy. A selected group
		// becomes null.
		copy.selectedGroup = (selectedGroup != null) ? (selectedGroup.isGroup() ? null
				: copy.findContact(((Contact) selectedGroup).getLogin()))
				: null;
		return copy;
	}

	protected final void reserveGroupList(final int count) {
		this.sections = new SortedVector(count, (byte) 1);
	}

	protected final void reserveContactList(final int count) {
	}

	/**
	 * Builds a new UserGroup and, if sections already holds an equal one, puts it at that index in
	 * place of the old one without re-sorting; otherwise inserts it in sort order. Either way the
	 * new object is returned.
	 */
	protected final Group addGroup(final int group_key,
			final String groupName, final int sortValue) {
		final UserGroup g = new UserGroup(this.model, group_key, groupName,
				sortValue);
		final int foundIndex;
		if ((foundIndex = this.sections.indexOf(g)) >= 0) {
			// замена
			this.sections.removeElementAt(foundIndex);
			this.sections.insertAt(g, foundIndex);
		} else {
			// добавление
			this.sections.insertSorted(g);
		}

		return g;
	}

	/**
	 * Files a contact by its groupRef: a positive ref matching a section's id wins; otherwise
	 * 999999999 goes to the group from getUnlistedGroup, and anything else, including 0 and
	 * unmatched ids, goes to the first section.
	 */
	public final void addContact(final Contact c) {
		final Enumeration enum1 = sections.elements();
		if (c.groupRef > 0) {
			while (enum1.hasMoreElements()) {
				final UserGroup aGroup = (UserGroup) enum1.nextElement();
				if (aGroup.groupId == c.groupRef) {
					aGroup.assignContact(c);
					return;
				}
			}
		}

		if (c.groupRef == 999999999) {
			getUnlistedGroup().assignContact(c);
		} else {
			getSection(0).assignContact(c);
		}
	}

	public final boolean isGrouped() {
		return true;
	}

	/**
	 * Linear search over sections; the first section whose findItem matches wins, so with
	 * duplicates the earlier section's copy is returned.
	 */
	public final Contact findContact(final String uin) {
		for (int i = 0; i < sections.size(); i++) {
			final UserGroup aGroup = getSection(i);
			final Contact aContact = aGroup.findItem(uin);
			if (aContact != null) {
				return aContact;
			}
		}
		return null;
	}

	protected final Group findGroup(final int key) {
		for (int i = 0; i < sections.size(); i++) {
			final UserGroup group = getSection(i);
			if (group.groupId == key) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Returns the section when the cursor is on a header, otherwise the contact under the cursor;
	 * null when selectedSection is out of range.
	 */
	public final Selectable getSelectedGroup() {
		final UserGroup group = getCurrentSection();
		if (group == null) {
			return null;
		}
		if (selectedItem < 0) {
			return group;
		}
		return getSelectedItem();
	}

	public final Contact getSelectedItem() {
		final UserGroup group = getCurrentSection();
		if (group == null) {
			return null;
		} else {
			return group.getItem(selectedItem);
		}
	}

	private UserGroup getCurrentSection() {
		return getSection(selectedSection);
	}

	/**
	 * Out-of-range indexes, including -1, give null rather than throwing, which getCurrentSection
	 * and the cursor code rely on.
	 */
	public final UserGroup getSection(final int index) {
		if (index >= 0 && index < sections.size()) {
			return (UserGroup) sections.elementAt(index);
		}
		return null;
	}

	/**
	 * The mode argument is ignored; rows always come from an ItemEnumerator built with true.
	 */
	protected final Enumeration getRows(final boolean mode) {
		return new ItemEnumerator(this, true);
	}

	protected final Selectable getFirstContact() {
		final UserGroup aGroup = getSection(0);
		if (aGroup == null) {
			return null;
		}
		return aGroup.getItem(0);
	}

	/**
	 * The old section is looked up from the contact's current group id before groupRef is
	 * overwritten; reversing the order would search the target group instead. Returns the new
	 * group id.
	 */
	protected final int moveContactToGroup(final Contact c, final Group g) {
		final UserGroup og = (UserGroup) findGroup(c.getGroupId());
		final UserGroup ng = (UserGroup) g;

		og.removeItem(c.getLogin());
		ng.assignContact(c);

		c.groupRef = g.groupId;
		return c.groupRef;
	}

	protected final boolean removeGroup(final int key) {
		final Group g = findGroup(key);
		return sections.removeElement(g);
	}

	/**
	 * Moves the cursor one visible row up. On a contact in an expanded section it goes to the
	 * previous contact; otherwise it jumps to the previous section, wrapping from the first to the
	 * last, and lands on its last contact if expanded or on its header. Example: items 0 to 2 with
	 * item 1 hidden and the cursor on 2 gives 0.
	 */
	public final boolean stepUp() { // ^
		if (selectedSection < 0) {
			selectedSection = 0;
			selectedItem = 0;
			return true;
		}
		if (selectedItem >= -1) {
			final boolean seekBackward;

			final UserGroup aGroup = getCurrentSection();
			if (aGroup != null && aGroup.isExpanded() && selectedItem >= 0) {
				seekBackward = false;
			} else {
				if (selectedSection <= 0) {
					selectedSection = sections.size() - 1;
				} else {
					--selectedSection;
				}

				final UserGroup aGroup2 = getCurrentSection();
				if (aGroup2 != null && aGroup2.isExpanded()) {
					selectedItem = aGroup2.getSize() - 1;
				} else {
					selectedItem = -1;
				}
				seekBackward = true;
			}

			// dec false means one decrement is still due; after each decrement a hidden contact
			// forces another, until a visible contact or the header at -1 is reached.
			boolean dec = seekBackward;
			while (true) {
				if (dec) {
					if (selectedItem >= 0
							&& getSelectedGroup() != null
							&& !getSelectedGroup().isVisible()) {
						dec = false;
						continue;
					}
					break;
				} else {
					--selectedItem;
					dec = true;
				}
			}
		} else {
			// Values below -1 are out of range and are put back on the header row.
			selectedItem = -1;
		}

		return true;
	}

	/**
	 * Moves the cursor one visible row down, skipping hidden contacts; past the last contact, or
	 * on a collapsed section, it goes to the next section's header, wrapping to the first.
	 * Example: expanded section 1 of 3 with 2 contacts and the cursor on contact 1 gives 2, which
	 * is out of range, so the cursor becomes section 2's header.
	 */
	public final boolean stepDown() {
		// v
		if (selectedSection < 0) {
			selectedItem = 0;
			selectedSection = 0;
		} else {
			final UserGroup group = getCurrentSection();

			if (group != null) {
				// In a collapsed section the counter still advances here, but the check below
				// resets it to -1.
				while (true) {
					++selectedItem;
					if (selectedItem < group.getSize()) {
						if (getSelectedGroup() != null) {
							if (!getSelectedGroup().isVisible()) {
								continue;
							}
							break;
						}
					}
					break;
				}
			}

			if (group == null || !group.isExpanded()
					|| selectedItem >= group.getSize()) {
				selectedSection++;
				if (selectedSection >= sections.size()) {
					selectedSection = 0;
				}
				selectedItem = -1;
			}
		}

		return true;
	}

	/**
	 * True only on the first section's header row.
	 */
	protected final boolean atFirst() {
		return selectedSection == 0 && selectedItem == -1;
	}

	/**
	 * True at or past the last section and at or past its last item; with an empty last section
	 * its header already counts, since countItems() - 1 is -1.
	 */
	protected final boolean atLast() {
		final int index = sections.size() - 1;
		return selectedSection >= index
				&& selectedItem >= ((UserGroup) sections.elementAt(index))
						.countItems() - 1;
	}

	/**
	 * Paints section headers and expanded contacts from the top row down, starting under the
	 * soft-key bar and header image and shifted up by scrollOffset, and returns the menu of the
	 * row under the cursor, or null if that row was not painted.
	 */
	protected final MenuItem buildMenu(final Graphics graphics) {
		MenuItem menu = null;

		int startCoord = MainCanvas.animator.computeSoftKeyHeight() + MainCanvas.headerImage.getHeight()
				+ 2 - scrollOffset;

		// Stays true until the top row selectedGroup is met; while it holds, headers are skipped
		// without moving startCoord. With no top row, painting starts at once.
		boolean seekCurrent = (selectedGroup != null);

		final int size = sections.size();
		int totalSize = 0;

		// Each row is as tall as the larger of the icon height and the font height.
		final int itemHeight = (model.getIconHeight() < MainCanvas.currentFontHeight()) ? MainCanvas.currentFontHeight()
				: (int) model.getIconHeight();

		for (int i = 0; i < size; i++) {
			final boolean y;
			final UserGroup o = getSection(i);
			int ts = Palette.color(16);
			if (o != null) {
				final UserGroup ug = o;

				if (seekCurrent && o == selectedGroup) {
					seekCurrent = false;
				}

				// Sections starting below the available height are not painted but still add to
				// totalSize.
				if (startCoord < Menu.getAvailableHeight()) {
					if (!seekCurrent) {
						y = selectedSection == i;

						// On a header the row gets a filled bar and the section's menu; on a
						// contact only the contact's menu is taken here.
						if (y) {
							if (selectedItem < 0) {
								graphics.setColor(Palette.color(78));
								graphics.fillRect(0, startCoord, MainCanvas.width - 1,
										itemHeight);
								menu = o.buildMenu();
								ts = Palette.color(16);
							} else {
								final Contact r = o.getItem(selectedItem);

								if (r != null) {
									menu = r.buildMenu();
								}
							}
						}

						try {
							// Icon 1 marks an expanded section, 2 a collapsed one with any unread
							// contact, 0 otherwise. A failure drawing the icon is swallowed so the
							// title still draws.
							int g = 0;

							if (!o.isExpanded()) {
								final Enumeration items = o.getItems().elements();
								while (items.hasMoreElements()) {
									final Contact contact = (Contact) items
											.nextElement();
									if (contact.getUnreadCount() > 0) {
										g = 2;
										break;
									}
								}
							} else {
								g = 1;
							}

							graphics.drawImage(model.getGroupIcon(g), 5, startCoord, 0);
						} catch (final Exception e) {
						}

						// draw a section title and advance to next coordinate
						int indices = 5 + (model.getIconWidth() + 2);
						final int ide = o.countItems();

						// The title shows visible and total counts, e.g. a section with 7 contacts
						// of which 3 are visible reads "name (3/7)".
						final StringBuffer name = new StringBuffer();
						MainCanvas.drawTextColor(graphics, indices, startCoord, name.append(
								((Group) ug).name).append(" (").append(
								ug.countVisibleItems()).append("/").append(ide)
								.append(")").toString(), ts);
						startCoord += itemHeight;
					}

					if (o.isExpanded()) {
						int startX = 5 + model.getIconWidth();
						startCoord = paintContacts(graphics, o.getItems(), startX,
								startCoord, (selectedSection == i) ? selectedItem : -1, seekCurrent);
					
						final UserGroup f = o;
						// Once the top row is found among this section's contacts, later sections
						// are painted in full.
						final int tp = f.indexOfItem(selectedGroup);
						if (tp >= 0) {
							if (seekCurrent) {
								seekCurrent = false;
							}
						}
					}
				}

				// Counts a header plus each contact of an expanded section as given by countItems,
				// using getItemHeight rather than itemHeight.
				totalSize += getItemHeight();
				if (o.isExpanded()) {
					totalSize += getItemHeight() * o.countItems();
				}
			}
		}

		// Stored before paintScrollbar runs; getContentHeight reports it.
		this.totalHeight = totalSize;
		MainCanvas.getCurrentScreen().paintScrollbar(graphics);
		return menu;
	}

	public final int getContentHeight() {
		return totalHeight;
	}

	/**
	 * Sums getItemHeight for each row before the top row, then adds scrollOffset; returns 0 when
	 * the top row is not among the rows. Example: top row fourth, row height 20, scrollOffset 5
	 * gives 3 * 20 + 5 = 65.
	 */
	public final int getScrollPosition() {
		int count = 0;
		final Enumeration enum1 = getRows(true);
		while (enum1.hasMoreElements()) {
			final Selectable o = (Selectable) enum1.nextElement();
			if (o == selectedGroup) {
				count += scrollOffset;
				return count;
			}

			count += getItemHeight();
		}
		return 0;
	}

	/**
	 * Repairs the cursor after sections or contacts vanish: walks back to the nearest existing
	 * section, landing on its last contact if expanded or its header, then moves up past missing
	 * or hidden contacts until a visible one or the header. It stops at section 0 even if that one
	 * is missing.
	 */
	protected final void fixSelection() {
		UserGroup aGroup = getCurrentSection();
		while (aGroup == null && selectedSection > 0) {
			selectedSection--;
			aGroup = getCurrentSection();

			selectedItem = (aGroup != null && aGroup.isExpanded()) ? (aGroup
					.countItems() - 1) : (-1);
		}

		while (true) {
			if (selectedItem >= 0 && (getSelectedGroup() == null
					|| !getSelectedGroup().isVisible())) {
				selectedItem--;
				continue;
			}
			break;
		}
	}

	public final Group findItem(final int index) {
		return getSection(index);
	}

	public final RosterScreen toGrouped() {
		return this;
	}

	/**
	 * Builds the flat view from this one and stores true in record 17 plus the service type of the
	 * Options store.
	 */
	public final RosterScreen regroup() {
		final ItemList v = this;
		final FlatRoster copy = new FlatRoster(v);
		RecordStorage.writeBoolean("Options", 17 + v.model.getServiceType(), true);
		return copy;
	}

	protected final boolean containsContact(final String uin) {
		for (int i = 0; i < sections.size(); i++) {
			final UserGroup aGroup = getSection(i);
			final Contact cd = aGroup.findItem(uin);
			if (cd != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Puts contact uin in the section with id groupId. Every copy is first removed from every
	 * section; the instance found in the target section is kept if any, else the first copy found.
	 * Returns true only when a new Contact was created; an existing one gets the new name,
	 * groupRef and, unless its status is 13, the new status.
	 */
	protected final boolean addContactEntry(final String uin,
			final String name, final int groupId, final byte statusIndex) {
		boolean added = false;

		Contact contact = null;
		UserGroup assignTo = null;

		for (int i = 0; i < sections.size(); i++) {
			final UserGroup aGroup = getSection(i);
			final Contact cd = aGroup.findItem(uin);

			if (aGroup.groupId == groupId) {
				assignTo = aGroup;
				if (cd != null) {
					contact = cd;
				}
			}

			if (cd != null) {
				if (contact == null) {
					contact = cd;
				}
				aGroup.removeItem(uin);
			}
		}

		// Drops the unlisted group from sections once it holds no contacts.
		final UserGroup unlistedGroup = (UserGroup) this.getUnlistedGroup();
		if (unlistedGroup.countItems() == 0) {
			sections.removeElement(unlistedGroup);
		}

		if (assignTo == null) {
			return false;
		}

		if (contact == null) {
			added = true;

			assignTo.assignContact(new Contact(this.model, uin, name, groupId,
					statusIndex));
		} else {
			contact.nickname = name;
			if (contact.status != 13) {
				contact.status = statusIndex;
			}

			contact.groupRef = groupId;
			assignTo.assignContact(contact);
			added = false;
		}

		return added;
	}

	/**
	 * Returns how many sections held and dropped the contact, so 0 means it was not found.
	 */
	protected final int removeContact(final String uin) {
		int found = 0;
		for (int i = 0; i < sections.size(); i++) {
			final UserGroup cd = getSection(i);
			if (cd.removeItem(uin)) {
				found++;
			}
		}
		return found;
	}

	protected final SortedVector getGroupList() {
		return sections;
	}

	/**
	 * Moves every contact from one section to another, or only removes them when newGroupId is
	 * negative or names no section; returns how many were removed, 0 if the source is missing.
	 * Iterates from the end so removals do not shift indexes still to visit.
	 */
	protected final int moveGroupContacts(final int oldGroupId, final int newGroupId) {
		int count = 0;

		final UserGroup from = (UserGroup) findGroup(oldGroupId);
		if (from != null) {
			final UserGroup to = (newGroupId < 0) ? null : ((UserGroup) findGroup(newGroupId));

			for (int j = from.getSize() - 1; j >= 0; j--) {
				final Contact cd = from.getItem(j);

				if (from.getItems().removeElement(cd)) {
					if (to != null) {
						to.assignContact(cd);
					}
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Puts the cursor on the given entry: a section sets item -1, a contact sets its section and
	 * index. updateSelection runs in every case, also when the entry is not found and the cursor
	 * stays.
	 */
	public final void handleEvent(final ListEntry entry) {
		for (int i = 0; i < sections.size(); i++) {
			final UserGroup r = getSection(i);
			if (r == entry) {
				selectedSection = i;
				selectedItem = -1;
				break;
			}
			for (int j = 0; j < r.countItems(); j++) {
				if (r.getItem(j) == entry) {
					selectedSection = i;
					selectedItem = j;
					updateSelection();
					return;
				}
			}
		}

		updateSelection();
	}

}
