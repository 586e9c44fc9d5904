/*
 * Shows contacts as one flat sorted list, with group entries kept beside it for lookups and moves
 * but never painted as rows. The selection is an index into the contact list: stepUp and stepDown
 * wrap and skip invisible contacts, fixSelection pulls it back to a visible one, and buildMenu
 * paints the list and returns the selected contact's menu. When fullRoster is set, the instance is
 * the unread-only view: it keeps only contacts with unread messages, forwards added and removed
 * contacts to the whole list, and toggling returns that list. Converting to the grouped form
 * writes false to an options record keyed by service type.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * The contact list without group rows. groupList holds Group entries and itemList holds Contact
 * entries. selectedIndex indexes itemList. When fullRoster is set, this is the unread-only view of
 * that list: copies return it and added contacts are forwarded to it.
 */
public final class FlatRoster extends RosterScreen
{
	/**
	 * Non-null only in the unread-only view, where it points at the whole list that receives
	 * forwarded additions and removals and that toggleUnreadOnly returns.
	 */
	protected RosterScreen	fullRoster;
	SortedVector			groupList;
	SortedVector			itemList;
	private int				selectedIndex;

	public FlatRoster(Messenger model, DataInputStream stream) throws IOException
	{
		super(model, stream);

		// Loading is done by the superclass; here the first contact becomes the selected item, and
		// selectedIndex stays at its default of 0.
		if (this.itemList.size() > 0)
		{
			this.selectedGroup = ((Contact) this.itemList.elementAt(0));
		}
		else
			this.selectedGroup = null;
	}

	public FlatRoster(Messenger model)
	{
		super(model);
	}

	/**
	 * From the unread-only view this returns the whole list; otherwise it builds a new view and
	 * copies every group and every non-null contact into it through that view's addContact, which
	 * filters out contacts without unread messages when its fullRoster is set.
	 */
	public final RosterScreen toggleUnreadOnly()
	{
		if (this.fullRoster != null)
		{
			return this.fullRoster;
		}

		FlatRoster instance = createUnreadView();

		// Both lists must be created before anything is added, and reserveContactList reads
		// fullRoster to choose the sort mode, so it depends on createUnreadView having set it up
		// first.
		instance.reserveGroupList(this.groupList.size());

		for (int i = 0; i < this.groupList.size(); i++)
		{
			Group item = (Group) this.groupList.elementAt(i);
			instance.addGroup(item.groupId, item.name, item.groupRef);
		}

		instance.reserveContactList(this.itemList.size());

		Enumeration contactEnum = this.itemList.elements();
		while (contactEnum.hasMoreElements())
		{
			Object contact = contactEnum.nextElement();
			if (contact != null)
			{
				instance.addContact((Contact) contact);
			}
		}
		// Selection is carried over by the login. With no match it becomes null.
		instance.selectedGroup = (this.selectedGroup == null ? null : instance.findContact(((Contact) this.selectedGroup).getLogin()));
		return instance;
	}

	/**
	 * Flattens a grouped list: each section is copied as a Group, then every contact of every
	 * section goes into one sorted list; the first pass also sums section sizes so the contact
	 * list is created once at full size.
	 */
	public FlatRoster(ItemList source)
	{
		super(source);

		// With no source or no sections, this constructor creates neither list.
		if ((source == null) || (source.sections.size() <= 0))
			return;
		Contact selected = source.getSelectedItem();
		int count = 0;
		reserveGroupList(source.sections.size());
		for (int i = 0; i < source.sections.size(); i++)
		{
			UserGroup group = (UserGroup) source.sections.elementAt(i);
			Group entry = new Group(this.model, group.groupId, group.name, group.groupRef);
			this.groupList.insertSorted(entry);

			count += group.countItems();
		}
		reserveContactList(count);
		for (int i = 0; i < source.sections.size(); i++)
		{
			UserGroup group = (UserGroup) source.sections.elementAt(i);
			Enumeration contacts = group.getItems().elements();
			while (contacts.hasMoreElements())
			{
				Contact contact = (Contact) contacts.nextElement();
				this.itemList.insertSorted(contact);
				if (contact.isSame(selected))
				{
					this.selectedIndex = (this.itemList.size() - 1);
				}
			}
		}
		// Later sorted inserts can move the selected contact, so its index is taken once all are in.
		if (selected != null && this.itemList.indexOf(selected) >= 0)
			this.selectedIndex = this.itemList.indexOf(selected);

		// This view has no group rows, so a selected section on the source is replaced by its
		// first item.
		Selectable defaultGroup = source.selectedGroup;
		if ((defaultGroup != null) && (defaultGroup.isGroup()))
		{
			defaultGroup = ((UserGroup) defaultGroup).getItem(0);
		}
		this.selectedGroup = defaultGroup;
	}

	protected final void reserveGroupList(int size)
	{
		this.groupList = new SortedVector(size, (byte) 1);
	}

	protected final void reserveContactList(int size)
	{
		// The sort mode differs for the unread-only view, so fullRoster must already be set when
		// this runs.
		this.itemList = new SortedVector(size, this.fullRoster != null ? (byte) -127 : 1);
	}

	protected final Group addGroup(int groupId, String name, int type)
	{
		Group group = new Group(this.model, groupId, name, type);
		this.groupList.insertSorted(group);

		return group;
	}

	/**
	 * In the unread-only view a contact is listed here only when it has unread messages, and it is
	 * passed on to the whole list unless a contact with the same login is already there, which
	 * keeps that list free of duplicates; otherwise every item is inserted.
	 */
	public final void addContact(Contact item)
	{
		if (this.fullRoster != null)
		{
			if (item != null)
			{
				if (item.getUnreadCount() > 0)
				{
					this.itemList.insertSorted(item);
				}
				if (!this.fullRoster.containsContact(item.login))
				{
					this.fullRoster.addContact(item);
				}
			}

		}
		else
			this.itemList.insertSorted(item);
	}

	public final boolean isGrouped()
	{
		return false;
	}

	/**
	 * Linear scan that returns the first contact whose login equals the argument, or null.
	 */
	public final Contact findContact(String nickname)
	{
		Enumeration contactEnum = this.itemList.elements();
		while (contactEnum.hasMoreElements())
		{
			Contact contact = (Contact) contactEnum.nextElement();
			if (contact.getLogin().equals(nickname))
			{
				return contact;
			}
		}
		return null;
	}

	protected final Group findGroup(int groupId)
	{
		Enumeration e = this.groupList.elements();
		while (e.hasMoreElements())
		{
			Group temp = (Group) e.nextElement();
			if (temp.groupId == groupId)
			{
				return temp;
			}
		}
		return null;
	}

	/**
	 * Returns the contact at selectedIndex, or null when the list is empty.
	 */
	public final Selectable getSelectedGroup()
	{
		if (this.itemList.size() == 0)
		{
			return null;
		}
		// An index left past the end by a removal selects nothing, so the next paint pulls it back.
		return (Contact) this.itemList.get(this.selectedIndex);
	}

	/**
	 * The flag is ignored because every contact is a row.
	 */
	public final Enumeration getRows(boolean selectable)
	{
		return this.itemList.elements();
	}

	protected final Selectable getFirstContact()
	{
		return (Contact) this.itemList.elementAt(0);
	}

	/**
	 * Each contact takes one item height, e.g. 7 contacts at 20 px give 140.
	 */
	public final int getContentHeight()
	{
		return this.itemList.size() * getItemHeight();
	}

	/**
	 * Moves backwards, wrapping from 0 to the last index, until a visible contact is reached or
	 * the index returns to where it started, and reports whether it moved. Example with 4
	 * contacts, selection 0 and contact 3 hidden: 0 goes to 3, which is hidden, then to 2, and it
	 * returns true.
	 */
	public final boolean stepUp()
	{
		int oldSel = this.selectedIndex;
		do
		{
			if (this.selectedIndex > 0)
			{
				this.selectedIndex -= 1;
			}
			else
			{
				this.selectedIndex = (this.itemList.size() - 1);
			}
		}
		while ((!getSelectedGroup().isVisible()) && (oldSel != this.selectedIndex));

		if (oldSel != this.selectedIndex)
			return true;
		return false;
	}

	/**
	 * Like stepUp, but steps to the next index and wraps to 0.
	 */
	public final boolean stepDown()
	{
		int oldSel = this.selectedIndex;
		do
		{
			this.selectedIndex += 1;
			if (this.selectedIndex >= this.itemList.size())
			{
				this.selectedIndex = 0;
			}
		}

		while ((!getSelectedGroup().isVisible()) && (oldSel != this.selectedIndex));

		if (oldSel != this.selectedIndex)
			return true;
		return false;
	}

	protected final boolean atFirst()
	{
		if (this.selectedIndex <= 0)
			return true;
		return false;
	}

	/**
	 * For an empty list size minus one is -1, so index 0 counts as last.
	 */
	protected final boolean atLast()
	{
		if (this.selectedIndex >= this.itemList.size() - 1)
			return true;
		return false;
	}

	/**
	 * Paints the contacts below the soft-key area and header image, shifted up by scrollOffset,
	 * then the scrollbar, and returns the selected contact's menu, or null when there are no
	 * contacts.
	 */
	protected final MenuItem buildMenu(Graphics g)
	{
		paintContacts(g, this.itemList, 5, 2 + MainCanvas.animator.computeSoftKeyHeight() + MainCanvas.headerImage.getHeight() - this.scrollOffset, this.selectedIndex, this.selectedGroup != null);

		MainCanvas.getCurrentScreen().paintScrollbar(g);

		if (this.itemList.size() == 0)
			return null;

		return ((Contact) this.itemList.elementAt(this.selectedIndex)).buildMenu();
	}

	/**
	 * Top of the selected row in list coordinates, e.g. index 3 with 20 px rows gives 60.
	 */
	public final int getScrollPosition()
	{
		return this.selectedIndex * getItemHeight();
	}

	/**
	 * Compares by identity; when several rows match the last one wins, and when none matches the
	 * old index is kept before updateSelection runs.
	 */
	public final void handleEvent(ListEntry entry)
	{
		for (int i = 0; i < this.itemList.size(); i++)
		{
			if (this.itemList.get(i) == entry)
			{
				this.selectedIndex = i;
			}

		}

		updateSelection();
	}

	/**
	 * Searches backwards from the selection for a non-null visible contact and only then forwards;
	 * if both fail, the index is left as it was. Example: selection 2 with rows 0 to 2 hidden and
	 * row 3 visible lands on 3.
	 */
	protected final void fixSelection()
	{
		int index = this.selectedIndex;

		while (index >= 0)
		{
			if ((this.itemList.get(index) != null) && (this.itemList.get(index).isVisible()))
				break;
			index--;

		}

		if (index < 0)
		{
			index = this.selectedIndex;

			while (index < this.itemList.size())
			{
				if ((this.itemList.get(index) != null) && (this.itemList.get(index).isVisible()))
					break;
				index++;
			}

			if (index >= this.itemList.size())
			{
				return;
			}
		}

		this.selectedIndex = index;
	}

	public final Group findItem(int index)
	{
		return (Group) this.groupList.elementAt(index);
	}

	/**
	 * In the unread-only view only the whole list behind it is converted and this view stays in
	 * place; otherwise a grouped ItemList is built from this one.
	 */
	public final RosterScreen toGrouped()
	{
		RosterScreen copy;
		if (this.fullRoster != null)
		{
			this.fullRoster = this.fullRoster.toGrouped();
			copy = this;
		}
		else
		{
			copy = new ItemList(this);
		}
		RecordStorage.writeBoolean("Options", 17 + this.model.getServiceType(), false);

		return copy;
	}

	protected final boolean containsContact(String nickname)
	{
		for (int i = 0; i < this.itemList.size(); i++)
		{
			Contact item = (Contact) this.itemList.elementAt(i);
			if (item.getLogin().equals(nickname))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when a new contact was created through getOrAddContact; an existing contact
	 * with that login is updated in place and false is returned, and its position in the sorted
	 * list is not recomputed.
	 */
	protected final boolean addContactEntry(String login, String nickname, int groupId, byte status)
	{
		Contact contact;
		if ((contact = findContact(login)) == null)
		{
			getOrAddContact(login, nickname, groupId, status);

			return true;
		}
		contact.nickname = nickname;
		contact.groupRef = groupId;
		contact.status = status;

		return false;
	}

	/**
	 * Removes every contact whose login matches, here and in the parent, and returns the number
	 * removed here.
	 */
	protected final int removeContact(String nickname)
	{
		int r = 0;
		// Walks from the end so that removing an element does not shift the ones still to be
		// checked.
		for (int i = this.itemList.size() - 1; i >= 0; i--)
		{
			Contact item = (Contact) this.itemList.elementAt(i);
			if (item.getLogin().equals(nickname))
			{
				this.itemList.removeElementAt(i);
				r++;
			}
		}
		// In the unread-only view the contact goes from the whole list too.
		if (this.fullRoster != null)
			this.fullRoster.removeContact(nickname);
		return r;
	}

	/**
	 * Only the group reference changes; the flat list order is untouched.
	 */
	protected final int moveContactToGroup(Contact contact, Group group)
	{
		contact.groupRef = group.groupId;

		return contact.groupRef;
	}

	/**
	 * Drops every contact of the group from the list before the group entry, and returns whether
	 * removing that entry succeeded.
	 */
	protected final boolean removeGroup(int groupId)
	{
		Group group = findGroup(groupId);
		for (int i = this.itemList.size() - 1; i >= 0; i--)
		{
			Contact contact = (Contact) this.itemList.elementAt(i);
			if (contact.getGroupId() == groupId)
			{
				this.itemList.removeElement(contact);
			}
		}
		return this.groupList.removeElement(group);
	}

	protected final SortedVector getGroupList()
	{
		return this.groupList;
	}

	/**
	 * Acts only when oldId names a known group. A negative newId deletes that group's contacts
	 * from the list, otherwise they are moved only if newId names a known group; the count of
	 * contacts removed or moved is returned, e.g. 3 contacts with newId = -1 give 3.
	 */
	protected final int moveGroupContacts(int oldId, int newId)
	{
		int r = 0;
		Group oldGroup;
		if ((oldGroup = findGroup(oldId)) != null)
		{
			Group newGroup;
			if (newId < 0)
			{
				newGroup = null;
			}
			else
				newGroup = findGroup(newId);

			for (int i = this.itemList.size() - 1; i >= 0; i--)
			{
				Contact item = (Contact) this.itemList.elementAt(i);

				if (item.groupRef != oldId)
					continue;
				if (newId < 0)
				{
					this.itemList.removeElementAt(i);
					r++;
				}
				else
				{
					if (newGroup != null)
					{
						item.groupRef = newId;
						r++;
					}

				}
			}
		}

		return r;
	}

	protected final RosterScreen getAltRoster()
	{
		return this.fullRoster;
	}

	public final RosterScreen regroup()
	{
		return toGrouped();
	}

	/**
	 * In the unread-only view the whole list behind it is regrouped and this view is kept;
	 * otherwise the superclass handles the switch.
	 */
	public final SessionView toggleGrouping()
	{
		if (this.fullRoster != null)
		{
			this.fullRoster = this.fullRoster.regroup();
			return this;
		}

		return super.toggleGrouping();
	}
}
