package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/**
 * An entry of the contact list: a Contact or a Group of one messenger service. It holds the menu
 * rows both kinds share; a row of type above 100 comes back here through select(byte), which
 * opens the row's dialog, and the dialog's commands come back to commandAction.
 */
public abstract class Selectable implements ListEntry, CommandListener {

	/** Menu rows; their types are dispatched by select(byte). */
	static final MenuItem authItem = new MenuItem((byte) 101, "Запросить авторизацию");
	static final MenuItem viewItem = new MenuItem((byte) 102, "Открыть");
	static final MenuItem deleteItem = new MenuItem((byte) 103, "Удалить");
	static final MenuItem removeFromRoster = new MenuItem((byte) 104, "Открепить");
	static final MenuItem addToRoster = new MenuItem((byte) 105, "Прикрепить");
	static final MenuItem moveItem = new MenuItem((byte) 106, "Переместить");
	static final MenuItem inviteItem = new MenuItem((byte) 107, "Добавить в список");
	static final MenuItem sendItem = new MenuItem((byte) 108, "Написать сообщение");
	static final MenuItem infoItem = new MenuItem((byte) 109, "Информация");
	static final MenuItem addContactItem = new MenuItem((byte) 110, "Пользователя");
	static final MenuItem addGroupItem = new MenuItem((byte) 111, "Группу");
	static final MenuItem callItem = new MenuItem((byte) 112, "Позвонить");
	static final MenuItem renameItem = new MenuItem((byte) 113, "Переименовать");
	/** The user's own status, sent with 107: online (1) or away (2). */
	static final MenuItem statusItem = new MenuItem("Статус");
	static {
		statusItem.addChild(new MenuItem((byte) 114, "В сети"));
		statusItem.addChild(new MenuItem((byte) 115, "Отошёл"));
	}
	/** A disabled "-" row is drawn as a line. */
	static final MenuItem separatorItem = new MenuItem("-", null, false);

	/** Cancel of every dialog; each dialog also has one confirm command of its own. */
	static final Command cancelCommand = new Command("Отмена", Command.BACK, 2);
	static final Command saveCommand = new Command("Сохранить", Command.OK, 1);
	static final Command selectCommand = new Command("Добавить", Command.OK, 1);
	static final Command deleteCommand = new Command("Удалить", Command.OK, 1);
	static final Command selectGroupCommand = new Command("Переместить", Command.OK, 1);
	static final Command closeCommand = new Command("Закрыть", Command.BACK, 1);
	static final Command addContactCommand = new Command("Добавить", Command.OK, 1);
	static final Command addGroupCommand = new Command("Создать", Command.OK, 1);

	/** The service this entry belongs to. */
	final Messenger messenger;

	/** A contact's group id; a group's parent reference (0). */
	int groupRef;

	protected Selectable(Messenger messenger) {
		this.messenger = messenger;
	}

	public abstract int compareTo(Selectable other);
	public abstract boolean isSame(Selectable other);
	public abstract MenuItem buildMenu();
	public abstract boolean isVisible();
	public abstract int getGroupId();
	public abstract Displayable infoDialog();
	protected abstract Displayable moveDialog();
	public abstract Displayable groupDialog();
	public abstract void clearMessages();
	public abstract Displayable sendAuthRequest();
	public abstract String getName();
	public abstract void activate();
	public abstract boolean isGroup();
	public abstract void setName(String name);
	public abstract Displayable renameDialog();
	public abstract void sendRequest(int groupId);
	public abstract void sendGroupId(int groupId);
	public abstract Displayable deleteDialog();
	public abstract void sendRename(String name);
	public abstract void requestRemove(int index, byte count);

	/**
	 * The order of the unread-only list (SortedVector mode -127): groups after contacts, else as
	 * compareTo. Contact overrides it by unread count.
	 */
	public int compareByOrder(Selectable other) {
		if (isGroup() != other.isGroup()) {
			return isGroup() ? -1 : 1;
		}
		return compareTo(other);
	}

	protected RosterScreen getRoster() {
		return messenger.getSession();
	}

	/**
	 * Acts on a menu row of this entry; a dialog it opens reports to commandAction.
	 */
	public void select(byte type) {
		Displayable dialog = null;
		switch (type) {
			case 101: dialog = sendAuthRequest(); break;
			case 102: activate(); break;
			case 103: dialog = deleteDialog(); break;
			case 104: messenger.removeContact(this); break;
			case 105: messenger.addContact(this); break;
			case 106: dialog = moveDialog(); break;
			case 107: dialog = groupDialog(); break;
			case 108: NetworkClient.onPacket(((Contact) this).buildPacket("")); break;
			case 109: dialog = infoDialog(); break;
			case 110: case 111:
				// the contact's id or the new group's name
				dialog = new TextBox(type == 110 ? "Добавить пользователя" : "Добавить группу", "", 25, TextField.ANY);
				dialog.addCommand(cancelCommand);
				dialog.addCommand(type == 110 ? addContactCommand : addGroupCommand);
				break;
			case 112:
				try {
					Belrivex.instance.platformRequest("tel:" + ((Contact) this).getLogin());
				} catch (Exception e) {
				}
				break;
			case 113: dialog = renameDialog(); break;
			case 114: case 115: messenger.sendStatus((byte) (type - 113)); break;
		}
		if (dialog != null) {
			if (dialog instanceof Alert) {
				((Alert) dialog).setTimeout(Alert.FOREVER);
			} else if (dialog instanceof List) {
				// choosing a row confirms the list
				((List) dialog).setSelectCommand(type == 106 ? selectGroupCommand : selectCommand);
			}
			dialog.setCommandListener(this);
			Belrivex.display.setCurrent(dialog);
		}
		Menu.dirty = true;
	}

	/**
	 * The confirm command of a dialog sends its request; any other command cancels. Both return to
	 * the canvas.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == saveCommand) {
			sendRename(((TextBox) d).getString());
		} else if (c == selectCommand) {
			sendRequest(groupIdAt(((List) d).getSelectedIndex()));
		} else if (c == selectGroupCommand) {
			sendGroupId(groupIdAt(((List) d).getSelectedIndex()));
		} else if (c == deleteCommand) {
			requestRemove(0, (byte) 0);
		} else if (c == addContactCommand) {
			getRoster().sendRequest(((TextBox) d).getString(), getGroupId());
		} else if (c == addGroupCommand) {
			Packet pkt = messenger.createPacket((short) 110);
			pkt.writeString(((TextBox) d).getString());
			Navigator.send(pkt);
		}
		Belrivex.display.setCurrent(MainCanvas.instance);
		Menu.dirty = true;
	}

	/**
	 * The id of the group at a row of a group list, which leaves out group 999999999 and this
	 * entry's own group as Contact.getGroupNames does.
	 */
	private int groupIdAt(int index) {
		SortedVector groups = getRoster().getGroupList();
		for (int i = 0; i < groups.size(); i++) {
			Group g = (Group) groups.elementAt(i);
			if (g.groupId == 999999999 || g.groupId == groupRef) {
				continue;
			}
			if (index-- == 0) {
				return g.groupId;
			}
		}
		return 0;
	}

	public boolean equals(Object o) {
		return o instanceof Selectable && isSame((Selectable) o);
	}

	public int hashCode() {
		return isGroup() ? getGroupId() : ((Contact) this).getLogin().hashCode();
	}
}
