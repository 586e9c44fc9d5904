/*
 * Models one roster peer, identified by its login, with a nickname, a status code, a priority, an
 * optional notice and a time-ordered list of chat messages. It also keeps an unread counter that
 * is mirrored in the messenger's total. addMessage inserts each message in time order. If this
 * contact's chat is on screen, addMessage rebuilds it through buildChatView; otherwise it may
 * raise both counters. buildChatView turns the message list into a page of message blocks, clears
 * the unread counts and attaches the menu from buildMenu. The dialog methods return LCDUI screens,
 * and the send methods encode requests as packets passed to Navigator.send.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

public final class Contact extends Selectable {

  /**
   * Holds the full name table. It is assigned inside the STATUS_NAMES initializer, so its length
   * minus two sizes that array before the static block fills it.
   */
  private static String[] allStatusNames;
  // the last two entries ("Not in list", "Awaiting authorization") are left out
  public static final String[] STATUS_NAMES = new String[(allStatusNames = new String[]{"Offline", "Online", "Away", "Invisible", "DND", "N/A", "Occupied", "Free For Chat",
  "Lunch", "Evil", "Depression", "Home", "Work", "Not in list", "Awaiting authorization"}).length - 2];

  static {
    // Copies entries 0 to 12, the first 13 of the 15 names.
    System.arraycopy(allStatusNames, 0, STATUS_NAMES, 0, STATUS_NAMES.length);
  }

  public static final String[] MOOD_NAMES={
    "Нет статуса",
    "Делаю покупки",
    "В ванной",
    "Уставший",
    "Вечеринка",
    "Пью пиво",
    "Думаю",
    "Кушаю",
    "Смотрю телевизор",
    "Встреча",
    "Пью кофе",
    "Слушаю музыку",
    "Дела",
    "Фотографирую",
    "Развлекаюсь",
    "На телефоне",
    "Играю",
    "Учеба",
    "Болею",
    "Сплю",
    "Серфинг",
    "Интернет",
    "Работаю",
    "Печатаю",
    "Злой",
    "Пикник",
    "Готовлю еду",
    "Курю",
    "Дую",
    "В туалете",
    "Быть, или не быть?",
    "Смотрю PRO7",
    "Любовь"
  };

  final String login;
  String nickname;
  /**
   * priority starts at -1 from the constructor. status drives getIcon, isVisible and the
   * status-dependent menu entries.
   */
  byte status, priority;
  String notice;
  /**
   * Holds ChatMessage objects in ascending compareByTime order, kept that way by addMessage.
   */
  private final Vector messageGroups;
  /**
   * Also counted in messenger.unreadCount; buildChatView subtracts this share from that total
   * before zeroing it.
   */
  private int unreadCount;

  public Contact(Messenger messenger, String login, String nickname, int groupRef, byte status) {
    super(messenger);
    this.priority = -1;
    this.notice = null;
    this.unreadCount = 0;
    this.groupRef = groupRef;
    this.login = login;
    this.nickname = nickname;
    this.status = status;
    this.messageGroups = new Vector();
  }

  /**
   * Compares the other name to this nickname, so the sign is the reverse of
   * nickname.compareTo(other name). For example, this "Bob" against other "Ann" gives
   * "Ann".compareTo("Bob"), which is negative.
   */
  public final int compareTo(Selectable other) {
    String otherName = other.getName();
    return otherName.compareTo(nickname);
  }

  /**
   * Between two contacts, the result is the difference in unread counts: 3 unread against 1 gives
   * 2. Against a group it defers to Selectable.
   */
  public final int compareByOrder(Selectable other) {
    if (!other.isGroup()) {
      Contact otherContact = (Contact) other;
      return unreadCount - otherContact.unreadCount;
    } else {
      return super.compareByOrder(other);
    }
  }

  /**
   * Identity rests on the login alone; nickname and status are not compared.
   */
  public final boolean isSame(Selectable contact) {
    if (contact == null || contact.isGroup()) {
      return false;
    }
    Contact other = (Contact) contact;
    return login.equals(other.login);
  }

  /**
   * Builds the context menu tree: a quote entry, a user submenu whose entries depend on status,
   * grouping and roster membership, an add submenu, status, an optional call entry, and then the
   * settings, help and exit commands.
   */
  public final MenuItem buildMenu() {
    MenuItem root;
    RosterScreen roster = getRoster();
    // Without a roster, grouped is false, so both sendItem and addContactItem are left out.
    boolean grouped = roster!=null && roster.isGrouped();
    (root = new MenuItem("Pazhosch menu")).addChild(Menu.rootTitle);
    String text;
    MenuScreen chat;
    Page view;
    Widget w;
    // The quote text is taken from the selected chat element only when this contact's chat is on
    // screen: the chat rebuilds its menu when the menu opens. The assignments inside run only
    // after the earlier checks pass. Otherwise the quote is empty.
    if (messenger.currentChat == null || messenger.currentChat != MainCanvas.getCurrentScreen() ||
      getRoster().findContact(messenger.pendingMessage) != this || (w = (view = (chat = (MenuScreen) messenger.currentChat).currentItem()).getSelectedElement()) == null)
    {
      text = "";
    } else {
      text = w.getCaption();
    }
    // The quote entry carries this contact's packet with the selected caption, or the empty text.
    root.addChild(new MenuItem("Цитировать", this.buildPacket(text)));
    MenuItem contact = new MenuItem("Пользователь");
    // Status 14 adds the auth entry. Status 13 adds invite in place of the send entry further
    // down.
    if (status == 14) {
      contact.addChild(authItem);
    }
    contact.addChild(viewItem);
    contact.addChild(deleteItem);
    // Offers removal when messenger.contactList already holds this contact, and adding otherwise.
    if (messenger.contactList.contains(this)) {
      contact.addChild(removeFromRoster);
    } else {
      contact.addChild(addToRoster);
    }
    contact.addChild(moveItem);
    contact.addChild(renameItem);
    if (status==13) {
      contact.addChild(inviteItem);
    } else if (grouped) {
      contact.addChild(sendItem);
    }
    contact.addChild(infoItem);
    root.addChild(contact);

    MenuItem add = new MenuItem("Добавить");
    if (grouped) {
      add.addChild(addContactItem);
    }
    add.addChild(addGroupItem);
    
    root.addChild(add);
    root.addChild(statusItem);
    root.addChild(separatorItem);
    // The call entry appears only for service type 1.
    if (messenger.getServiceType() == 1) {
      root.addChild(callItem);
    }
    root.addChild(new MenuItem("Настройки", Packet.command((short) 52)));
    root.addChild(new MenuItem("Помощь", Packet.command((short) 96)));
    root.addChild(new MenuItem("Выход", Packet.command((short) 53)));
    return root;
  }//buildMenu()

  /**
   * Encodes an outer type-161 packet: a byte 1 and the type repeated as a short, followed by a
   * nested type-0 packet with login, nickname and text, taken as bytes. Menu items and message
   * blocks store it as their data, so selecting them refers back to this contact.
   */
  byte[] buildPacket(String text) {
      Packet req = new Packet((short) 161);
      Packet item = new Packet((short) 0);
      req.writeByte((byte) 1);
      req.writeShort((short) 161);
      item.writeString(login);
      item.writeString(nickname);
      item.writeString(text);
      req.writeBytes(item.toBytes());
      return req.toBytes();
  }


  /**
   * Groups consecutive messages that have the same incoming flag into one MessageBlock. For
   * example, in, in, out gives two blocks: the first holds two messages and the second holds one.
   */
  public final Menu buildChatView() {
    MenuScreen chat = new MenuScreen(0, MainCanvas.getCurrentScreen());
    Page view = new Page(nickname);
    chat.addItem(view);
    MessageBlock previous = null;
    boolean previousDir = false;
    for (int i=0; i<messageGroups.size(); i++) {
      ChatMessage incoming = (ChatMessage) messageGroups.elementAt(i);
      MessageBlock sel = previous;
      // A new labelled block starts at the first message and whenever the direction flips;
      // otherwise the previous block is reused.
      if (sel == null || previousDir != incoming.incoming) {
        sel = new MessageBlock(0xC0C0C0, Palette.color(0x4E), 2, 2);
        sel.setBold(true);
        sel.setLabel(!incoming.incoming? nickname + ":": "Я:");
        sel.showLabel = true;
      }
      Vector items = incoming.getItems();
      // Message items are built lazily, on first display.
      if (items == null) {
        incoming.buildItems(null);
        items = incoming.getItems();
      }
      sel.setCaption(incoming.getQuotedText());
      for (int j=0; j<items.size(); j++) {
        sel.addChild((Widget) items.elementAt(j));
      }
      sel.data = buildPacket("");
      // A reused block is already on the page, so only newly created blocks are added.
      if (previous == null || previousDir != incoming.incoming) {
        view.addElement(sel);
      }
      previous = sel;
      previousDir = incoming.incoming;
      // Keeps the selection on the last element, so the newest block ends up selected.
      view.selectedIndex = view.elements.size() -1;
    }
    // Opening the chat takes this contact's share from the messenger's total.
    messenger.unreadCount -= unreadCount;
    unreadCount = 0;
    // The chat's contact, which addMessage and the quote row look for.
    messenger.pendingMessage = login;
    // With no messages, the chat itself still carries this contact's packet.
    if (messageGroups.size() == 0)
      chat.payload = buildPacket("");

    // The notice is shown as its own block after all messages.
    if (notice != null) {
      MessageBlock sel = new MessageBlock(0xFFFFFF, 0xEEEEEE, 2, 2);
      sel.setBold(false);
      sel.addChild(new TextItem(this.notice));
      sel.data = this.buildPacket("");
      view.addElement(sel);
    }
    view.layout();
    // The visible area is the screen height minus both bar images. With content 500 and page 300,
    // scrollY becomes 200, so the bottom of the chat is shown.
    int pageSize = MainCanvas.height - MainCanvas.topBarImage.getHeight() - MainCanvas.bottomBarImage.getHeight();
    if (view.contentHeight > pageSize) {
      view.scrollY = view.contentHeight - pageSize;
    }
    chat.setHandler(buildMenu());
    return chat;
  }

  /**
   * Hidden only when the avatar setting is on, the status is 0 and nothing is unread.
   */
  public final boolean isVisible() {
    if (Messenger.isShowAvatars() && status == 0 && unreadCount == 0) {
      return false;
    }
    return true;
  }

  public final void setName(String nickname) {
    this.nickname = nickname;
  }

  public final byte getStatus() {
    return status;
  }

  public final int getUnreadCount() {
    return unreadCount;
  }

  public final void clearMessages() {
    unreadCount = 0;
    messageGroups.removeAllElements();
  }

  /**
   * Scans backward for the last message not later than the new one and inserts right after it, so
   * messages with equal times keep arrival order. For example, with times 1, 3, 5 a new 4 stops at
   * index 1 and goes in at 2.
   */
  public final void addMessage(ChatMessage message) {
    int index;
    if (messageGroups.size() > 0) {
      for (index=messageGroups.size() -1; index>=0; index--) {
        ChatMessage prev = (ChatMessage) messageGroups.elementAt(index);
        if (prev.compareByTime(message) <= 0) {
          break;
        }
      }
    } else {
      // Insertion then goes to index 0. The loop also ends at -1 when every stored message is
      // later.
      index = -1;
    }
    messageGroups.insertElementAt(message, index +1);
    // If this contact's chat is showing, it is rebuilt with the same return screen, and the old
    // one stops getting timer calls. The rebuild also clears the unread counts.
    if (messenger.currentChat == MainCanvas.getCurrentScreen() && getRoster().findContact(messenger.pendingMessage) == this) {
      MainCanvas.removeListener(messenger.currentChat);
      Menu chat = buildChatView();
      chat.parent = messenger.currentChat.parent;
      messenger.currentChat = chat;
      MainCanvas.setScreen(chat);
    } else if (!message.incoming && !message.unread) {
      unreadCount++;
      messenger.unreadCount++;
    }
  }

  /**
   * For service type 0, folds the status codes onto icons 0, 1 and 2: codes 0 to 2 are kept, 3
   * maps to 0, 7, 11 and 12 map to 1, and any other code maps to 2. Other service types use the
   * raw code.
   */
  public final Image getIcon() {
    byte status;
    if (messenger.getServiceType() != 0) {
      status = this.status;
    } else {
      switch (this.status) {
        default: status = 2; break;
        case 0:
        case 1:
        case 2: //Away
          status = this.status; break;
        case 3: //Invisible
          status = 0; //Offline
          break;
        case 7: //FFC
        case 11: //Home
        case 12: //Work
          status = 1; //Online
          break;
      } //switch-case
    }
    return messenger.getStatusIcon(status);
  }

  public final int getPriority() {
    return priority;
  }

  public final String getName() {
    return nickname;
  }

  /**
   * Opens this contact's chat and hands it to the messenger as the current chat.
   */
  public final void activate() {
    Menu chat = buildChatView();
    if (chat != null) {
      messenger.setCurrentChat(chat);
    }
  }

  public final boolean isGroup() {
    return false;
  }

  public final String toString() {
    return nickname + " (" + login + ")";
  }

  public final String getLogin() {
    return login;
  }

  public final Displayable renameDialog() {
    // Pre-filled with the nickname and limited to 25 characters.
    TextBox tb = new TextBox("Переименовать пользователя ", nickname, 25, TextField.ANY);
    tb.addCommand(cancelCommand);
    tb.addCommand(saveCommand);
    return tb;
  }

  public final Displayable groupDialog() {
    String[] groups = getGroupNames();
    // With no other group to choose, a warning alert is returned instead of a list.
    if (groups.length == 0) {
      return new Alert("Ошибка", "Другие группы не существуют", null, AlertType.WARNING);
    }
    List l = new List("Выберите группу", Choice.IMPLICIT, groups, null);
    l.addCommand(cancelCommand);
    l.addCommand(selectCommand);
    return l;
  }

  public final Displayable deleteDialog() {
    Alert a = new Alert("Удалить пользователя " + nickname + "?");
    a.addCommand(cancelCommand);
    a.addCommand(deleteCommand);
    return a;
  }

  public final int getGroupId() {
    return groupRef;
  }

  /**
   * Sends a type-15311 request (int 0, byte 2, service type, login) and switches the display back
   * to the main canvas. It returns null, so the caller gets no dialog to show.
   */
  public final Displayable infoDialog() {
    RosterScreen rs = getRoster();
    String login = this.login;
    Packet request = new Packet((short) 15311);
    request.writeInt(0);
    request.writeByte((byte) 2);
    request.writeInt(rs.model.getServiceType());
    request.writeString(login);
    Navigator.send(request);
    Belrivex.display.setCurrent(MainCanvas.instance);
    return null;
  }

  protected final Displayable moveDialog() {
    String[] groups = getGroupNames();
    List l = new List("Выберите группу для пользователя", Choice.IMPLICIT, groups, null);
    l.addCommand(selectGroupCommand);
    l.addCommand(cancelCommand);
    return l;
  }

  /**
   * Collects, in roster order, the names of all groups except 999999999 and this contact's own
   * group, then copies them into an array.
   */
  private String[] getGroupNames() {
    RosterScreen rs = getRoster();
    SortedVector contacts = rs.getGroupList();
    Vector temp = new Vector(contacts.size());
    for (int i=0; i<contacts.size(); i++) {
      Group g;
      // skip the special group 999999999 and the contact's own group
      if ((g = (Group) contacts.elementAt(i)).groupId == 999999999
        || g.groupId == groupRef)
      {
        continue;
      }
      temp.addElement(g.name);
    }
    String[] groups = new String[temp.size()];
    for (int i=0; i<temp.size(); i++) {
      groups[i] = (String) temp.elementAt(i);
    }
    return groups;
  }

  /**
   * Writes the login twice, then the service type and the string "10", and returns to the main
   * canvas with null.
   */
  public final Displayable sendAuthRequest() {
    RosterScreen rs = getRoster();
    String login = this.login;
    Packet request = new Packet((short) 116);
    request.writeString(login);
    request.writeString(login);
    request.writeInt(rs.model.getServiceType());
    request.writeString("10");
    Navigator.send(request);
    Belrivex.display.setCurrent(MainCanvas.instance);
    return null;
  }

  /**
   * Only sends the text; nothing is added to the stored messages here.
   */
  public final void sendMessage(String text) {
    Packet pkt = messenger.createPacket((short) 104);
    pkt.writeString(login);
    pkt.writeString(text);
    Navigator.send(pkt);
  }

  public final void sendRename(String nickname) {
    Packet pkt = messenger.createPacket((short) 109);
    pkt.writeString(login);
    pkt.writeString(nickname);
    Navigator.send(pkt);
  }

  public final void sendRequest(int groupId) {
    getRoster().sendRequest(login, groupId);
  }

  /**
   * A contact in group 999999999 is removed locally through the roster; otherwise a type-106
   * removal request is sent.
   */
  public final void requestRemove(int branch, byte protocol) {
    if (getGroupId() == 999999999) {
      getRoster().removeContact(login);
    } else {
      Packet pkt = messenger.createPacket((short) 106);
      pkt.writeString(login);
      Navigator.send(pkt);
    }
  }

  /**
   * Asks the server to move this contact to groupId; groupRef itself is not changed here.
   */
  public final void sendGroupId(int groupId) {
    Packet pkt = messenger.createPacket((short) 108);
    pkt.writeString(login);
    pkt.writeInt(groupId);
    Navigator.send(pkt);
  }

}//class Contact
