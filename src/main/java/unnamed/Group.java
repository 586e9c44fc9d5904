/*
 * Models one roster group, keyed by groupId, with a display name and an expanded flag that
 * activate toggles. Contact-only operations such as moving, choosing a group, authorization and
 * message clearing are empty or return null here. The group builds its own menu, sends rename and
 * remove packets, and shows an info alert that the decorate hook can extend.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class Group extends Selectable {

  final int groupId;
  String name;
  private boolean expanded = true;

  public Group(Messenger messenger, int groupId, String name, int groupRef) {
    super(messenger);
    this.groupRef = groupRef;
    this.groupId = groupId;
    this.name = name;
  }


  /**
   * Subtracts this id from the other id: this 2 against other 5 gives 3.
   */
  public final int compareTo(Selectable other) {
    Group otherGroup = (Group) other;
    int diff = otherGroup.groupId - groupId;
    return diff;
  }

  /**
   * Matches only other groups, by groupId alone.
   */
  public final boolean isSame(Selectable group) {
    if (group == null || !group.isGroup()) {
      return false;
    }
    Group other = (Group) group;
    return groupId == other.groupId;
  }

  public final MenuItem buildMenu() {
    MenuItem root;
    (root = new MenuItem("Pazhosch menu")).addChild(Menu.rootTitle);
    MenuItem group = new MenuItem("Группа");
    group.addChild(moveItem);
    group.addChild(deleteItem);
    // Renaming is offered only when groupRef is 0.
    if (groupRef == 0) {
      group.addChild(renameItem);
    }
    group.addChild(infoItem);
    root.addChild(group);
    MenuItem add = new MenuItem("Добавить");
    add.addChild(addContactItem);
    add.addChild(addGroupItem);
    root.addChild(add);
    root.addChild(statusItem);
    root.addChild(separatorItem);
    if (messenger.getServiceType() == 1) {
      root.addChild(callItem);
    }
    root.addChild(new MenuItem("Настройки", Packet.command((short) 52)));
    root.addChild(new MenuItem("Помощь", Packet.command((short) 96)));
    return root;
  }

  /**
   * Points the contact's groupRef at this group in memory only; no packet is sent.
   */
  public void assignContact(Contact contact) {
    contact.groupRef = groupId;
  }

  public final boolean isVisible() {
    return true;
  }

  public final int getGroupId() {
    return groupId;
  }

  /**
   * Runs on the info alert before its close command is added. Here it does nothing.
   */
  void decorate(Alert a) { }

  public final Displayable infoDialog() {
    // The title shows both the name and the numeric id, for example "Группа: Friends (5)".
    Alert a = new Alert("Группа: " + name + " (" + groupId + ")");
    decorate(a);
    a.addCommand(closeCommand);
    return a;
  }

  protected final Displayable moveDialog() {
    return null;
  }

  public final Displayable groupDialog() {
    return null;
  }

  public final void clearMessages() {
  }

  public final Displayable sendAuthRequest() {
    return null;
  }

  public final String getName() {
    return name;
  }

  public final void activate() {
    this.expanded = !expanded;
  }

  public final boolean isGroup() {
    return true;
  }

  public final boolean isExpanded() {
    return expanded;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public String toString() {
    return name + " #" + groupId;
  }

  public final Displayable renameDialog() {
    TextBox tb = new TextBox("Переименовать группу ", name, 25, TextField.ANY);
    tb.addCommand(cancelCommand);
    tb.addCommand(saveCommand);
    return tb;
  }

  public final void sendRequest(int dir) {
  }

  public final void sendGroupId(int ticks) {
  }

  public final Displayable deleteDialog() {
    Alert a = new Alert("Удалить группу " + name + "?");
    a.addCommand(cancelCommand);
    a.addCommand(deleteCommand);
    return a;
  }

  public final void sendRename(String name) {
    Packet pkt = messenger.createPacket((short) 112);
    pkt.writeInt(groupId);
    pkt.writeString(name);
    Navigator.send(pkt);
  }

  /**
   * Writes the group id, then -1, then the byte passed as count; pos is not encoded.
   */
  public final void requestRemove(int pos, byte count) {
    Packet pkt = messenger.createPacket((short) 111);
    pkt.writeInt(groupId);
    pkt.writeInt(-1);
    pkt.writeByte(count);
    Navigator.send(pkt);
  }

}
