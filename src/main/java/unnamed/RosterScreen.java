/*
 * Base class for the contact-list screen. It fills groups and contacts from a server snapshot and
 * from later per-event update records, storing them through abstract methods that subclasses
 * implement. It keeps two separate positions: selectedGroup with scrollOffset marks the top
 * visible row, and getSelectedGroup() returns the highlighted item. Navigation calls the
 * subclass's stepUp/stepDown and then updateSelection, which moves the top row so the highlight
 * stays on screen. When getAltRoster returns a second roster, both rosters are given the same
 * Contact objects.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import ru.belrivex.mobile.MainCanvas;

// Обозреватель, состоящий из списка контактов разделенных по группам
public abstract class RosterScreen extends SessionView
{
    /**
     * Shared with every roster built from this one, through the copy constructor and
     * createUnreadView.
     */
    final Messenger model;

    /**
     * Top visible row, not the highlighted item. updateSelection, scrollTo and paintContacts all
     * treat it as the scroll anchor, and the highlight comes from getSelectedGroup().
     */
    Selectable selectedGroup;

    // Смещение, для цепочки просматриваемых групп/контактов,
    // необходимое для списка на котором все это не помещается
    protected int scrollOffset;

    /**
     * Builds a FlatRoster over the same model, so both views share one Messenger.
     */
    protected final FlatRoster createUnreadView() {
        FlatRoster m = new FlatRoster(model);
        // Links the new unread-only view back to this screen.
        m.fullRoster = this;
        return m;
    }

    /**
     * Copies only the model, so the new screen starts with no top row and a scroll offset of 0.
     */
    protected RosterScreen(RosterScreen copyFrom) {
        MainCanvas.resetIdleTimer();
        model = copyFrom.model;
    }

    protected RosterScreen(Messenger model) {
        MainCanvas.resetIdleTimer();
        this.model = model;
    }

    protected RosterScreen(Messenger model, DataInputStream data)
            throws IOException 
    {
        MainCanvas.resetIdleTimer();
        this.model = model;
        
        // Сначала пытаемся вытащить ошибку
        String error = data.readUTF();
        // Если она не нулевая, то не читаем список контактов
        if (error != null && error.length() > 0) {
            // An error record carries no roster data after it, so parsing stops and the caller
            // gets the server text as the exception message.
            throw new IOException(error);
        }

        // Counts are signed shorts; a negative count skips its loop, just like zero.
        short groupCount = data.readShort();
        // Four spare slots are reserved beyond the count read from the stream.
        reserveGroupList(groupCount + 4);
 
        for (int i = 0; i < groupCount; i++) {
            addGroup(data.readInt(), data.readUTF(), 0);
        }
        
        short contactCount = data.readShort();
        reserveContactList(contactCount + 4);

        for (int i = 0; i < contactCount; i++) {
            // Record order in the stream is key, nick, status byte, then xstatus int, while the
            // Contact constructor takes xstatus before status.
            String user = data.readUTF();
            String nick = data.readUTF();
            byte status = data.readByte();
            int xstatus = data.readInt();
            addContact(new Contact(model, user, nick, xstatus, status));
        }

        short messageCount = data.readShort();
        for (int i = 0; i < messageCount; i++) {
            String user = data.readUTF();
            String message = data.readUTF();
            long timestamp = data.readLong();
            // A stored message from a sender absent from the contact block creates a contact whose
            // nickname is its key, with fixed xstatus and status values.
            Contact c = findContact(user);
            if (c == null) {
                c = getOrAddContact(user, user, 999999999, (byte) 13);
            }
            c.addMessage(new ChatMessage(Smiles.replaceSmiles(message),
                    false, true, false, timestamp));
        }
    }

    public abstract RosterScreen toggleUnreadOnly();
    protected abstract void reserveGroupList(int groupCount);
    protected abstract void reserveContactList(int contactCount);
    protected abstract Group addGroup(int id, String name, int index);
    protected abstract int moveGroupContacts(int id1, int id2);

    protected abstract void addContact(Contact contact);

    /**
     * When an alternate roster exists, one Contact instance is shared: the alternate's existing
     * object is reused, or a new one is created and added there first. The contact is then added
     * to this roster in every branch.
     */
    final Contact getOrAddContact(String contactKey, String nickname,
            int xstatus, byte status) {
        Contact theContact;
        RosterScreen temp = getAltRoster();
        if (temp != null) {
            if (temp.containsContact(contactKey)) {
                theContact = temp.findContact(contactKey);
            } else {
                theContact = new Contact(model, contactKey, nickname,
                        xstatus, status);
                temp.addContact(theContact);
            }
        } else {
            theContact = new Contact(model, contactKey, nickname,
                xstatus, status);
        }
        addContact(theContact);
        return theContact;
    }

    public abstract boolean isGrouped();
    public abstract Contact findContact(String contactKey);
    protected abstract Group findGroup(int id);

    public abstract Selectable getSelectedGroup();

    protected abstract Enumeration getRows(boolean withoutOffline);

    // Сдвигает верхний видимый элемент так, чтобы выделенный элемент
    // оставался в пределах экрана
    public final void updateSelection() {
        // Without an anchor, the first contact becomes the top row before distances are measured.
        if (selectedGroup == null) {
            selectedGroup = getFirstContact();
        }
        // First pass: find whichever of the top row and the highlight comes first, then count
        // visible rows after it until the other one is reached.
        Enumeration step = getRows(true);
        Selectable shift = null;
        Selectable prev = null;
        Selectable target = null;
        Selectable next = getSelectedGroup();
        int groupsCount = 0;
        int alpha = 0;
        while (step.hasMoreElements()) {
            shift = (Selectable) step.nextElement();
            // Until one of the two ends is found, rows are skipped. If top and highlight are the
            // same object, both branches fire on that row, the target is never met again, and
            // alpha stays 0.
            if (prev == null) {
                // Отмечаем начало поиска
                if (shift == selectedGroup) {
                    prev = shift;
                    target = next;
                }
                if (shift == next) {
                    prev = next;
                    target = selectedGroup;
                }
                continue;
            }
            // Считаем только видимые
            if (shift.isVisible()) {
                groupsCount++;
            }
            // Если добрались до границы
            if (shift == target) {
                // Negative means the highlight lies above the top row; positive is how many
                // visible rows the highlight sits below the top.
                alpha = target == selectedGroup ? -groupsCount : groupsCount;
                break;
            }
        }
        // Highlight above the screen: it becomes the new top row with no pixel offset.
        if (alpha < 0) {
            selectedGroup = getSelectedGroup();
            scrollOffset = 0;
            return;
        }
        // Количество строк, помещающихся на экране
        int i = (MainCanvas.getCurrentScreen().computeViewHeight() - MainCanvas.currentFontHeight())
                / getItemHeight();
        // The row count comes from the view height minus one font line, divided by row height. For
        // example, 10 rows fitting and the highlight 12 rows down gives ALPHA = 3, so the top must
        // advance.
        int ALPHA = alpha - i + 1;
        if (ALPHA > 0) {
            step = getRows(true);
            next = null;
            int j = -1;
            // Second pass: starting after the old top, walk visible rows. Hidden rows are not
            // counted, and the walk stops on the (ALPHA+1)-th visible row, or on the last row if
            // the rows run out.
            while (step.hasMoreElements()) {
                next = (Selectable) step.nextElement();
                if (j < 0) {
                    // отмечаем начало поиска
                    if (next == selectedGroup) {
                        j = 0;
                    }
                    continue;
                }
                // Считаем только видимые
                if (!next.isVisible()) {
                    continue;
                }
                if (j == ALPHA) {
                    break;
                }
                j++;
            }
            if (next != null) {
                selectedGroup = next;
                scrollOffset = 0;
            }
            return;
        }
    }
    protected abstract Selectable getFirstContact();

    // Если возможно сделать переход по "списку" (по дереву в данном случае)
    // то вернем true и, соответственно - обновим смещение
    public final boolean moveUp() {
        // Returns the subclass's step result even though updateSelection runs afterwards either
        // way.
        boolean result = stepUp();
        updateSelection();
        return result;
    }
    protected abstract boolean stepUp();

    /**
     * Does nothing when nothing is highlighted.
     */
    protected final void toggleSelected() {
        Selectable group = getSelectedGroup();
        if (group != null) {
            group.activate();
        }
    }

    // Если возможно сделать переход по "списку" (по дереву в данном случае)
    // то вернем true и, соответственно - обновим смещение
    public final boolean moveDown() {
        boolean result = stepDown();
        updateSelection();
        return result;
    }
    protected abstract boolean stepDown();

    /**
     * Переход к следующему/предыдущему контакту с непрочитанными сообщениями.
     * @param forward вперед(true)/назад(false)
     */
    public final boolean moveSelection(boolean forward) {
        // forward=true steps with stepUp and false with stepDown. Stepping continues past groups,
        // empty positions and contacts with no unread messages, and ends on an unread contact or
        // back at the starting item.
        Selectable wasSelected = getSelectedGroup();
        Selectable current;
        do {
            if (forward) {
                stepUp();
            } else {
                stepDown();
            }
        } while ((current = getSelectedGroup()) != wasSelected
                && (current == null
                    || current.isGroup()
                    || ((Contact) current).getUnreadCount() == 0));
        // Returns true only if the highlight ended on a different item than where it started.
        updateSelection();
        if (current != wasSelected) {
            return true;
        }
        return false;
    }

    public final int moveBy(int lines) {
        int alpha = 0;
        // Negative counts step with stepUp and positive counts with stepDown. Stepping
        // stops early when an end is reached.
        if (lines < 0) {
            if (!atFirst()) {
                // A step that lands on the first item breaks before the decrement, so that step is
                // not counted. For example, with lines = -5 and two steps to the top, the method
                // returns -1.
                for (alpha = 0; alpha > lines; alpha--) {
                    stepUp();
                    if (atFirst()) {
                        break;
                    }
                }
            } else {
                // Already at the first item: one step is still taken and reported as -1.
                stepUp();
                alpha--;
            }
        }
        if (lines > 0) {
            if (!atLast()) {
                for (alpha = 0; alpha < lines; alpha++) {
                    stepDown();
                    // The downward loop stops at either end, and as above the step that triggers
                    // the break is not counted.
                    if (atLast() || atFirst()) {
                        break;
                    }
                }
            } else {
                // Already at the last item: one step is taken anyway and reported as +1.
                stepDown();
                alpha++;
            }
        }
        updateSelection();
        return alpha;
    }

    protected abstract boolean atFirst();
    protected abstract boolean atLast();

    protected abstract boolean containsContact(String contactKey);

    protected abstract boolean addContactEntry(String contactKey,
            String nickname, int xstatus, byte status);
    protected abstract int removeContact(String name);
    protected abstract SortedVector getGroupList();
    protected abstract int moveContactToGroup(Contact contact, Group group);
    protected abstract boolean removeGroup(int groupID);

    /**
     * Возвращает верхнее меню для дерева контактов
     */
    public final MenuItem getTitleItem() {
        // Requires a highlighted item; the menu comes from that item, not from the roster.
        return getSelectedGroup().buildMenu();
    }
    
    protected abstract MenuItem buildMenu(Graphics g);

    public final void paint(Graphics g) {
        // The full canvas is cleared with palette colour 50 before the subclass draws its rows.
        g.setColor(Palette.color(50));
        g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
        // A paint that finds nothing selected pulls the selection back into range first.
        if (getSelectedGroup() == null) {
            fixSelection();
        }
        // The subclass draws the rows in buildMenu and may use paintContacts for each contact
        // block; the overlay is drawn last, on top.
        buildMenu(g);
        drawOverlay(g);
    }

    /**
     * Row height is the taller of the font and the icon plus 2 pixels. For example, font 16 and
     * icon 12 give 18.
     */
    final int getItemHeight() {
        if (MainCanvas.currentFontHeight() > model.getIconHeight()) {
            return MainCanvas.currentFontHeight() + 2;
        } else {
            return model.getIconHeight() + 2;
        }
    }
    
    /**
     * Draws the contacts of one block from ypos downwards and returns the y just past the last row
     * handled. trackSelection is the index in this block that gets the highlight bar, and
     * offline=true skips rows until the top-row contact is reached.
     */
    final int paintContacts(Graphics g, SortedVector group,
            final int xpos, int ypos, int trackSelection, boolean offline)
    {
        int iconSize = model.getIconHeight();
        // Просчитываем "пляски" в зависимости от высоты иконки и фонта
        int mod = 0;
        // Rows advance by the taller of icon and font. For example, font 16 and icon 12 give a
        // step of 16 and an icon shifted down by 2 to centre it.
        int step = iconSize;
        if (iconSize < MainCanvas.currentFontHeight()) {
            step = MainCanvas.currentFontHeight();
            mod = (step - iconSize) / 2;
        }
        for (int a = 0; a < group.size(); a++) {
            Contact contact = (Contact) group.elementAt(a);
            int color = Palette.color(82);
            // Reaching the top-row contact clears the skip flag, so that contact and everything
            // after it are drawn.
            if (offline && contact == selectedGroup) {
                offline = false;
            }
            // While Messenger.isShowAvatars() is true, contacts with status 0 and no unread
            // messages are left out and take no vertical space.
            if (Messenger.isShowAvatars()
                    && contact.getStatus() == 0
                    && contact.getUnreadCount() == 0) {
                continue;
            }
            if (offline) {
                continue;
            }
            // The bar is filled before the off-screen check, so a highlighted row above y 0 can
            // still paint its lower part.
            if (trackSelection == a) {
                g.setColor(Palette.color(78));
                g.fillRect(0, ypos - 1, MainCanvas.width - 1, step + 1);
                color = Palette.color(82);
            }
            // Rows above the top edge advance ypos without drawing, keeping later rows in
            // position.
            if (ypos < 0) {
                ypos += step;
                continue;
            }
            // Rows at or below the menu's available height end the loop early.
            if (ypos >= Menu.getAvailableHeight()) {
                break;
            }
            Image icon = contact.getIcon();
            g.drawImage(icon, xpos, ypos + mod, 0);
            int px = xpos + icon.getWidth();
            // A non-negative priority value selects an xstatus icon, which is placed after the
            // contact icon and pushes the name right.
            int xstatus = contact.getPriority();
            if (xstatus >= 0) {
                Messenger.xstatusIcons.select(xstatus);
                Messenger.xstatusIcons.draw(g, px, ypos);
                px += Messenger.xstatusIcons.getWidth();
            }
            String nickname;
            // Contacts present in the model's contactList get a " √" suffix after the name.
            if (model.contactList.contains(contact)) {
                nickname = contact.getName() + " \u221a";
            } else {
                nickname = contact.getName();
            }
            MainCanvas.drawTextColor(g, px + 2, ypos, nickname, color);
            int unreadCount = contact.getUnreadCount();
            if (unreadCount > 0) {
                // The unread count starts 5 pixels after the name, and the message icon follows 1
                // pixel after the count text.
                int messageCountXEnd = px + 2
                        + MainCanvas.textWidth(nickname, MainCanvas.getCurrentFont())
                        + 5;
                MainCanvas.drawTextColor(g, messageCountXEnd, ypos,
                            Integer.toString(unreadCount), color);
                g.drawImage(model.getMessageIcon(),
                    messageCountXEnd + MainCanvas.textWidth(
                        Integer.toString(unreadCount),
                        MainCanvas.getCurrentFont()) + 1,
                ypos, 0);
            }
            ypos += step;
        }
        return ypos;
    }

    protected abstract void fixSelection();

    public abstract Group findItem(int itempos);

    public final void readAddContact(DataInputStream data) throws IOException {
        String errorString = data.readUTF();
        if (errorString == null || errorString.length() == 0) {
            // The field order in this record is xstatus, key, nick, status, which differs from the
            // snapshot's contact record order.
            int xstatus = data.readInt();
            String contactKey = data.readUTF();
            String nickname = data.readUTF();
            byte status = data.readByte();
            addContactEntry(contactKey, nickname, xstatus, status);
        } else {
            MainCanvas.addMessage("Ошибка добавления пользователя",
                    errorString, (byte) 1);
        }
    }

    public final void readAddGroup(DataInputStream data) throws IOException {
        String errorString = data.readUTF();
        if (errorString == null || errorString.length() == 0) {
            int groupID = data.readInt();
            String groupName = data.readUTF();
            // New groups are inserted at index 0.
            addGroup(groupID, groupName, 0);
        } else {
            MainCanvas.addMessage("Ошибка добавления группы",
                    errorString, (byte) 1);
        }
    }

    public final void readContacts(DataInputStream data, boolean getXMsg)
            throws IOException
    {
        // The first short is read and discarded; the second is the number of message records.
        data.readShort();
        short byteCount = data.readShort();
        for (int i = 0; i < byteCount; i++) {
            String userNick = data.readUTF();
            ChatMessage msg;
            if (getXMsg) {
                // With getXMsg, a message is a counted list of elements read by Page.readElement,
                // and null elements are dropped; otherwise it is one string with smiles replaced.
                // Both forms end with a long timestamp.
                short count = data.readShort();
                Vector mmm = new Vector(count);
                for (int a = 0; a < count; a++) {
                    Widget w = Page.readElement(data, null);
                    if (w != null) {
                        mmm.addElement(w);
                    }
                }
                msg = new ChatMessage(mmm, false, false, false, data.readLong());
            } else {
                String message = data.readUTF();
                message = Smiles.replaceSmiles(message);
                msg = new ChatMessage(message,
                        false, false, false, data.readLong());
            }
            // Set when the sender is missing here, so a contact found only in the alternate roster
            // is also added to this one.
            boolean altContact = false;
            Contact contact = findContact(userNick);
            if (contact == null) {
                altContact = true;
            }
            if (contact == null) {
                RosterScreen con = getAltRoster();
                if (con != null) {
                    contact = con.findContact(userNick);
                }
            }
            // A sender found in neither roster is created under a name equal to its key, and the
            // unlisted group is made sure to exist first. getOrAddContact already adds the contact
            // here, so the extra add is switched off.
            if (contact == null) {
                getUnlistedGroup();
                contact = getOrAddContact(userNick, userNick, 999999999,
                        (byte) 13);
                altContact = false;
            }
            if (contact != null) {
                contact.addMessage(msg);
                if (altContact) {
                    addContact(contact);
                }
            }
            // Vibration and sound run once per message record, not once per batch.
            MainCanvas.vibrate();
            MainCanvas.playSound(1);
        }
    }

    public final void readStatus(DataInputStream data) throws IOException {
        String error = data.readUTF();
        if (error.length() == 0) {
            String userNick = data.readUTF();
            Contact contact = findContact(userNick);
            if (contact != null) {
                byte stat = data.readByte();
                // Negative bytes encode priority: -1 to -99 map to 0 to 98 (for example, -5
                // becomes 4), and -100 and below map to -1. Non-negative bytes set the status.
                if (stat < 0) {
                    if (stat < -99) {
                        contact.priority = -1;
                    } else {
                        contact.priority = (byte) (-stat - 1);
                    }
                } else {
                    contact.status = stat;
                }
                String notice = null;
                // The notice string is optional at the end of the record. Any failure reading it
                // is swallowed, and the previous notice is left unchanged.
                try {
                    notice = data.readUTF();
                    contact.notice = notice;
                } catch (Exception ignora) {}
            }
        }
    }

    public final void readRenameContact(DataInputStream data) throws IOException {
        String errorString = data.readUTF();
        if (errorString == null || errorString.length() == 0) {
            String userNick = data.readUTF();
            String nickname = data.readUTF();
            // Expects the contact to be in this roster, because the lookup result is used without
            // a check.
            Contact contact = findContact(userNick);
            contact.nickname = nickname;
        } else {
            MainCanvas.addMessage("Ошибка переименования пользователя",
                    errorString, (byte) 1);
        }
    }

    public final void readRenameGroup(DataInputStream data) throws IOException {
        String errorString = data.readUTF();
        if (errorString == null || errorString.length() == 0) {
            int groupID = data.readInt();
            String groupName = data.readUTF();
            // Expects the group to exist, because the lookup result is used without a check.
            Group group = findGroup(groupID);
            group.name = groupName;
        } else {
            MainCanvas.addMessage("Ошибка переименования группы",
                    errorString, (byte) 1);
        }
    }

    public final void readMoveContact(DataInputStream data) throws IOException {
        String errorString = data.readUTF();
        if (errorString == null || errorString.length() == 0) {
            String userNick = data.readUTF();
            int groupID = data.readInt();
            Contact contact = findContact(userNick);
            // An unknown contact or group makes the move a silent no-op.
            if (contact != null) {
                Group group = findGroup(groupID);
                if (group != null) {
                    moveContactToGroup(contact, group);
                }
            }
        } else {
            MainCanvas.addMessage("Ошибка переноса пользователя",
                    errorString, (byte) 1);
        }
    }

    public final void readDeleteContact(DataInputStream data)
            throws IOException
    {
        String errorString = data.readUTF();
        if (errorString == null || errorString.length() == 0) {
            String userNick = data.readUTF();
            // The count returned by removeContact is not used.
            removeContact(userNick);
        } else {
            MainCanvas.addMessage("Ошибка удаления пользователя",
                    errorString, (byte) 1);
        }
    }

    public final void readDeleteGroup(DataInputStream data)
            throws IOException
    {
        String errorString = data.readUTF();
        if (errorString == null || errorString.length() == 0) {
            int groupID = data.readInt();
            // Two ids follow the error string: the group being deleted and the group that receives
            // its contacts. Contacts are moved before the removal.
            moveGroupContacts(groupID, data.readInt());
            // Group 0 and the unlisted group from getUnlistedGroup are never removed, only
            // emptied.
            if ((groupID != 0) && (groupID != 999999999)) {
                removeGroup(groupID);
            }
        } else {
            MainCanvas.addMessage("Ошибка удаления группы",
                    errorString, (byte) 1);
        }
    }

    public final void sendRequest(String userNick, int groupId) {
        // Packet type 105 is built by the model and handed to Navigator.send; this method reads no
        // reply.
        final Packet p = model.createPacket((short) 105);
        // The group id is written before the contact key.
        p.writeInt(groupId);
        p.writeString(userNick);
        Navigator.send(p);
    }

    /**
     * Creates the unlisted group lazily at index 0 under the same id that readDeleteGroup refuses
     * to remove.
     */
    public final Group getUnlistedGroup() {
        Group g = findGroup(999999999);
        if (g == null) {
            g = addGroup(999999999, "Не в списке", 0);
        }
        return g;
    }

    public abstract RosterScreen toGrouped();
    /**
     * Null here means no second roster is kept in step; getOrAddContact and readContacts then work
     * on this roster only.
     */
    protected RosterScreen getAltRoster() {
        return null;
    }
    public abstract RosterScreen regroup();

    /**
     * Switching grouping is delegated to the subclass's regroup.
     */
    public SessionView toggleGrouping() {
        return regroup();
    }

    public abstract int getContentHeight();

    public abstract int getScrollPosition();

    public abstract void handleEvent(ListEntry event);

    // Устанавливает верхний видимый элемент по смещению в пикселах
    public final void scrollTo(int offset) {
        // The largest allowed offset is the content height minus the view height less the header
        // image height, or 0 when everything fits.
        int linesTotal = getContentHeight();
        int alpha = linesTotal <= MainCanvas.getCurrentScreen().computeViewHeight()
            - MainCanvas.headerImage.getHeight() ? 0
            : linesTotal
            - MainCanvas.getCurrentScreen().computeViewHeight() + MainCanvas.headerImage.getHeight();
        // Offsets below 0 are clamped to 0, and offsets past the end are clamped to the largest
        // allowed offset.
        if (offset < 0 || alpha < 0) {
            offset = 0;
        } else {
            if (offset > alpha) {
                offset = alpha;
            }
        }
        // Walks visible rows, subtracting one row height at a time. For example, with 18-pixel
        // rows an offset of 40 goes 40, 22, 4, so the third row becomes the top with scrollOffset
        // 4.
        Enumeration e = getRows(true);
        Selectable current = null;
        while (e.hasMoreElements()) {
            current = (Selectable) e.nextElement();
            // If the rows run out before the remainder falls below a row height, the top row and
            // offset are left as they were.
            if (offset < getItemHeight()) {
                selectedGroup = current;
                scrollOffset = offset;
                break;
            }
            offset -= getItemHeight();
        }
    }
    }
