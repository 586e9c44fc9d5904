/*
 * A contact group backed by a SortedVector of Contact objects, looked up by index, login or isSame
 * and counted in total or by nonzero status. Two constructors copy an existing Group's fields and
 * take a supplied vector, while the third creates an empty one; decorate puts the count into an
 * Alert.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Alert;

public final class UserGroup extends Group
{
	private SortedVector items;

	/**
	 * Leaves items null, which countItems and getSize report as 0.
	 */
	private UserGroup(Group group)
	{
		super(group.messenger, group.groupId, group.name, group.groupRef);
	}

	public UserGroup(Group fromGroup, SortedVector contacts)
	{
		this(fromGroup);
		items = contacts;
	}

	public UserGroup(Messenger owner, int groupId, String title, int depth)
	{
		super(owner, groupId, title, depth);
		items = new SortedVector(8, (byte)1);
	}

	public final Contact getItem(int itemIndex)
	{
		// Indexes outside the vector give null.
		if (itemIndex >= 0 && itemIndex < items.size())
		{
			return (Contact)items.elementAt(itemIndex);
		}
		else
		{
			return null;
		}
	}

	/**
	 * First contact whose login equals nickname, or null when none does.
	 */
	public final Contact findItem(String nickname)
	{
		for (int i = 0; i < items.size(); ++i)
		{
			Contact contact;
			if ((contact = getItem(i)).getLogin().equals(nickname))
			{
				return contact;
			}
		}

		return null;
	}

	/**
	 * Index of the first contact that obj.isSame accepts, or -1.
	 */
	public final int indexOfItem(Selectable obj)
	{
		for (int i = 0; i < items.size(); ++i)
		{
			if (obj.isSame(getItem(i)))
			{
				return i;
			}
		}

		return -1;
	}

	public final boolean removeItem(String nickname)
	{
		return items.removeElement(findItem(nickname));
	}

	public final int countItems()
	{
		return items == null ? 0 : items.size();
	}

	public final SortedVector getItems()
	{
		return items;
	}

	public final void assignContact(Contact contact)
	{
		items.insertSorted(contact);
		// The contact is inserted before its groupRef is set.
		contact.groupRef = groupId;
	}

	/**
	 * Counts contacts whose getStatus is not 0.
	 */
	public final int countVisibleItems()
	{
		int num = 0;
		SortedVector users = items;
		Enumeration iterator = users.elements();
		while (iterator.hasMoreElements())
		{
			Contact user;
			if ((user = (Contact)iterator.nextElement()).getStatus() != 0)
			{
				++num;
			}
		}

		return num;
	}

	public final int getSize()
	{
		return items == null ? 0 : items.size();
	}

	public final String toString()
	{
		return name + " (" + items.size() + ")";
	}

	protected final void decorate(Alert alert)
	{
		alert.setString("Количество пользователей: " + countItems());
	}
}
