/*
 * Lists the phone's contacts as scrollable rows, opens an edit form for the selected contact, and
 * passes edits to a ContactController for update, store or delete. It can also save the whole list
 * as one string in record storage and load it back. Entries come in through addEntry, which
 * records each one in entries and lays out a row widget in items. paint draws items using
 * selectedIndex and scrollOffset. buildEditForm fills fieldWidgets and saveContact reads it, so a
 * save must follow the form built most recently.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIMItem;

import ru.belrivex.mobile.MainCanvas;

public final class ContactListScreen extends Menu implements ScreenCallbacks {
    public final int getItemCount() {
        return 9;
    }

    /**
     * Maps each list key to its ContactRecord. onKey0 finds a record here through the key bytes
     * kept in the selected row.
     */
    private Hashtable entries = null;
    /**
     * Widgets in paint order. Once a contact is listed, indexes 0 and 1 hold header blocks and
     * contact rows start at 2. Without PIM support it holds only the warning text.
     */
    private Vector items = null;
    /**
     * Built anew by each buildEditForm call and read by saveContact. Keys are either a
     * ContactField object or an "Addr" string naming one address part.
     */
    private Hashtable fieldWidgets = null;

    private int backgroundColor = Palette.color(50);
    /**
     * Vertical shift used in painting: a row appears at its y plus this value, so the value gets
     * more negative as the view moves down the list.
     */
    private int scrollOffset = 0;
    /**
     * Starts at 2, the first contact row after the two header blocks.
     */
    private int selectedIndex = 2;
    /**
     * Running bottom of the laid-out rows. Each new row is placed at this y, then its height is
     * added.
     */
    private int contentHeight = 0;

    public ContactListScreen() {
        entries = new Hashtable();
        items = new Vector();
        
        // Without PIM support a single warning text replaces the contact list.
        if (Keys.pimSupported) {
            resetTitle();

            controller = new ContactController(this);
            controller.loadContacts(1023);
        } else {
            TextItem warning = new TextItem("Ваш телефон не поддерживает PIM API (JSR-75)");
            warning.x = 2;
            warning.y = contentHeight;
            warning.setBounds(warning.x, warning.y, 0, MainCanvas.width);

            // Leaves a 3-pixel gap below the warning.
            contentHeight += warning.getHeight() + 3;
            items.addElement(warning);
        }
    }
    
    /**
     * With a key, records the contact under it and appends a list row, or replaces the row of a
     * key already listed. With a null key, opens the edit form for the contact instead and does
     * not list it.
     */
    public final void addEntry(String key, ContactRecord contact) {
        if (key != null) {
            entries.put(key, contact);
            
            // The header blocks are added only before the first row, so they sit at indexes 0 and
            // 1. The row search below and the start value of selectedIndex depend on that.
            if (items.size() == 0) {
                ColorBlock header = new ColorBlock(MainCanvas.contentWidth - 5, 3, -2);
                header.y = contentHeight;
                contentHeight += header.getHeight();
                items.addElement(header);

                header = new ColorBlock(MainCanvas.contentWidth - 5, 1, Palette.color(14));
                header.y = contentHeight;
                contentHeight += header.getHeight();
                items.addElement(header);
            }
            
            String fullName = contact.getValue("4;105;");

            if (fullName != null) {
                // Keeps only the text after the "4;105;" prefix. A record without that value gives
                // a row with a null name.
                fullName = fullName.substring("4;105;".length());
            }

            String phone = null;

            // take the first phone number found among the indexed phone fields
            for (int i = 1; phone == null && i < 1023; i++) {
                // Indexes are tried from 1 upward until one returns a value. The bound 1023 is the
                // same number passed to loadContacts.
                phone = contact.getValue("4;115;" + i + ";");
            }

            if (phone != null) {
                // Only the text after the last ';' is shown. For "4;115;2;555" the row shows
                // "555".
                phone = phone.substring(phone.lastIndexOf(';') + 1);
            }
            
            // The key bytes become the row's data, so later handlers rebuild the key with new
            // String.
            ListItem item = new ListItem(fullName, phone, null, key.getBytes());

            // The search starts past the header blocks. A key already listed has its row swapped
            // in place at the old row's y, and contentHeight does not grow.
            for (int i = 2; i < items.size(); i++) {
                Widget row = (Widget) items.elementAt(i);

                if (key.equals(new String(row.data))) {
                    item.setBounds(2, row.y, 0, MainCanvas.contentWidth - 3);
                    items.setElementAt(item, i);
                    return;
                }
            }
            item.setBounds(2, contentHeight, 0, MainCanvas.contentWidth - 3);
            contentHeight += item.getHeight();
            
            items.addElement(item);
        } else {
            // Remembered so that the form opened next edits this record.
            currentContact = contact;
            EditForm screen = buildEditForm(currentContact);
            MainCanvas.setScreen(screen);
        }
    }

    /**
     * Maps a JSR-75 field constant to its form label. Any other type gets "Label " plus its
     * number, for example "Label 999".
     */
    private static String labelFor(int type) {
        switch (type) {
            case Contact.ADDR:
                return "Адрес:";
                
            case Contact.BIRTHDAY:
                return "День рождения:";
                
            case Contact.CLASS:
                return "Класс:";
                
            case Contact.EMAIL:
                return "E-Mail:";
                
            case Contact.FORMATTED_ADDR:
                return "Полный адрес:";
                
            case Contact.FORMATTED_NAME:
                return "Полное имя:";
                
            case Contact.NAME:
                return "Имя:";
                
            case Contact.NICKNAME:
                return "Ник:";
                
            case Contact.NOTE:
                return "Заметки:";
                
            case Contact.ORG:
                return "Организация:";
                
            case Contact.TEL:
                return "Телефон:";
                
            case Contact.TITLE:
                return "Позиция:";
                
            case Contact.UID:
                return "ID:";
                
            case Contact.URL:
                return "Сайт:";
                
                
            default:
                return "Label " + type;
        }
    }

    /**
     * Writes the edited text back into the record's fields, then hands the record to the
     * controller. Widgets are looked up by the field object itself and by "Addr" plus the field
     * and part indexes, the same keys buildEditForm uses. The record must therefore be the one
     * that form was built from. A null record does nothing.
     */
    public final void saveContact(ContactRecord contact) {
        // Stays null unless the record has a UID field. Below, it decides between update and
        // store.
        String contactId = null;

        if (contact != null) {
            for (int i = 0; i < contact.fields.size(); i++) {
                ContactField field = contact.fieldAt(i);

                if (field.type == Contact.UID) {
                    contactId = field.text;
                }

                // Plain fields are found by the field object itself, address fields by their
                // per-part string keys.
                if (field.type != Contact.ADDR) {
                    TextFieldItem widget = (TextFieldItem) fieldWidgets.get(field);

                    // Fields that have no widget, such as those buildEditForm skipped, keep their
                    // old values.
                    if (widget != null) {
                        String text = widget.getCaption();

                        switch (field.kind) {
                            case PIMItem.STRING:
                                field.text = text;
                                break;
                                
                            case PIMItem.DATE:
                                // An empty or null entry stores 0. Text that is not a number makes
                                // parseLong or parseInt throw NumberFormatException out of this
                                // method.
                                field.longValue = ((text != null) && (text.length() > 0)) ? Long.parseLong(text) : 0L;
                                break;
                                
                            case PIMItem.INT:
                                field.intValue = ((text != null) && (text.length() > 0)) ? Integer.parseInt(text) : 0;
                                break;
                                
                            case PIMItem.BOOLEAN:
                                // The flag is true only for the exact text buildEditForm writes
                                // for true.
                                field.flag = text.equals("Да");
                                break;
                        }
                    }
                } else if (field.addresses != null) {
                    // The key is "Addr" plus the field index, ';' and the part index, so field 3
                    // part 1 reads widget "Addr3;1". This only matches if the fields are in the
                    // same order the form saw.
                    for (int k = 0; k < field.addresses.length; k++) {
                        TextFieldItem addrWidget = (TextFieldItem) fieldWidgets.get("Addr" + i + ";" + k);
                        field.addresses[k] = addrWidget.getCaption();
                    }
                }
            }

            System.out.println(contact.toString());

            // a contact that already has an ID is updated, otherwise stored as new
            if (contactId != null) {
                controller.updateContact(contact, contactId);
            } else {
                controller.storeContact(contact, contactId);
            }
        }
    }

    /**
     * Joins the text of every listed record with '\r' between records, in the Hashtable's
     * enumeration order. With no entries the result is an empty string.
     */
    private String serializeEntries() {
        Enumeration iter = entries.elements();
        StringBuffer sb = new StringBuffer();

        while (iter.hasMoreElements()) {
            ContactRecord entry = (ContactRecord) iter.nextElement();

            if (sb.length() > 0) {
                sb.append('\r');
            }

            sb.append(entry);
        }

        return sb.toString();
    }

    /**
     * Parses what serializeEntries writes: records are split at '\r', and each record is split at
     * '\n' into ContactField values. Null data or a split that returns null leaves the current
     * list as it is.
     */
    private void loadFromBytes(byte[] data, boolean fromServer) {
        String[] lines;

        if ((data == null) || ((lines = Borders.split(new String(data), "\r")) == null)) {
            return;
        }

        entries.clear();
        items.removeAllElements();
        // Resetting the height makes rows start at 0 again, and the empty vector makes addEntry
        // add the header blocks anew. The selection goes back to the first row, unscrolled.
        contentHeight = 0;
        selectedIndex = 2;
        scrollOffset = 0;

        for (int i = 0; i < lines.length; i++) {
            ContactRecord record = new ContactRecord();
            String[] fields = Borders.split(lines[i], "\n");
            String contactId = null;
            
            for (int j = 0; j < fields.length; j++) {
                ContactField field = new ContactField(fields[j]);
                record.addField(field);
                                
                if (field.type == Contact.UID) {
                    contactId = field.text;
                }
            }

            // Records without a UID field are dropped. The rest are listed and also stored through
            // the controller.
            if (contactId != null) {
                addEntry(contactId, record);
                controller.storeContact(record, contactId);
            }
        }
    }

    /**
     * The record the open edit form works on. It is set by the null-key path of addEntry and by
     * onKey0.
     */
    private ContactRecord currentContact;

    public final void handleCommand(short cmd) {
        switch (cmd) {
            // These codes match the Packet commands carried by the static menu items below.
            case 501:
                onKey0();
                break;
                
            case 502:
                controller.createContact();
                break;
                
            case 503: {
                // with no contact row listed there is nothing to delete
                if (selectedIndex >= items.size()) {
                    break;
                }

                Widget selected = (Widget) items.elementAt(selectedIndex);

                if (selected.data != null) {
                    // The row's data holds the contact key that addEntry stored.
                    String contactId = new String(selected.data);
                    controller.deleteContact(contactId);
                    // the list is read again, without the deleted row
                    MainCanvas.setScreen(new ContactListScreen());
                }
                break;
            }
            
            case 504: {
                String serialized = serializeEntries();

                if (serialized != null) {
                    // The whole list goes as one string into record 22 of the "Options" store,
                    // which case 505 reads back.
                    RecordStorage.writeString("Options", 22, serialized);
                }
                break;
            }
            
            case 505:
                byte[] data = RecordStorage.readRecord("Options", 22);
                loadFromBytes(data, true);
                // read again: a restored contact may have got another ID
                MainCanvas.setScreen(new ContactListScreen());
                break;
        }
    }
    

    private ContactController controller;
    /**
     * Static, so every instance shares them. createTitle adds them to each new menu, and each one
     * carries the command code that handleCommand switches on.
     */
    private static MenuItem editCommand = new MenuItem("Изменить", Packet.command((short) 501));
    private static MenuItem deleteCommand = new MenuItem("Удалить", Packet.command((short) 503));
    private static MenuItem createCommand = new MenuItem("Создать", Packet.command((short) 502));
    private static MenuItem syncCommand = new MenuItem("Синхронизировать", Packet.command((short) 506));
    private static MenuItem serverCommand = new MenuItem("На сервер", Packet.command((short) 504));
    private static MenuItem fromServerCommand = new MenuItem("С сервера", Packet.command((short) 505));
    private static MenuItem exitCommand = new MenuItem("Выход", Packet.command((short) 53));

    public final void onRightSoftKey() {
        MainCanvas.showAnimator();
    }

    public final void onLeftSoftKey() {
        if (!Keys.pimSupported) {
            return;
        }
        
        // Opens the menu at its full height.
        activeTitle.show(0, activeTitle.getMaxHeight());
        MainCanvas.playSound(4);
    }

    /**
     * Opens the edit form for the record of the selected row. A selected row that has no data does
     * nothing.
     */
    protected final void onKey0() {
        if (!Keys.pimSupported || (items.size() == 0)) {
            return;
        }
        
        Widget selected = (Widget) items.elementAt(selectedIndex);

        if (selected.data != null) {
            String contactId = new String(selected.data);
            // The key comes from the row data written in addEntry, so it finds the record stored
            // under that key.
            currentContact = (ContactRecord) entries.get(contactId);
            System.out.println(currentContact.toString());
            
            EditForm screen = buildEditForm(currentContact);
            MainCanvas.setScreen(screen);
        }
    }

    /**
     * Builds a form with one text input per editable field and records each input in a fresh
     * fieldWidgets map for saveContact.
     */
    private EditForm buildEditForm(ContactRecord contact) {
        EditForm screen = new EditForm(this, contact, "Сохранить", "Назад");
        fieldWidgets = new Hashtable();

        for (int i = 0; i < contact.fields.size(); i++) {
            ContactField field = contact.fieldAt(i);
            String value = null;

            // Fields of type PHOTO through REVISION, and UID fields, get no input. A UID field
            // stays in the record, so saveContact can still find it.
            if (!((field.type >= Contact.PHOTO && field.type <= Contact.REVISION) || field.type == Contact.UID)) {
                switch (field.kind) {
                    case PIMItem.STRING:
                        value = (field.text != null) ? field.text : "";
                        break;
                        
                    case PIMItem.DATE:
                        value = "" + field.longValue;
                        break;
                        
                    case PIMItem.INT:
                        value = "" + field.intValue;
                        break;
                        
                    case PIMItem.BOOLEAN:
                        value = field.flag ? "Да" : "Нет";
                        break;
                        
                    case PIMItem.STRING_ARRAY:
                        // address parts get one input each
                        if ((field.type == Contact.ADDR) && (field.addresses != null)) {
                            for (int k = 0; k < field.addresses.length; k++) {
                                String label = labelFor(field.type);
                                TextFieldItem item = screen.addField(label, field.addresses[k], null, (short) 64, 0);
                                // Keyed by field index and part index, for example "Addr4;0" for
                                // the first part of field 4, the same key saveContact builds.
                                fieldWidgets.put("Addr" + i + ";" + k, item);
                            }
                            // Skips the single-input code below, so an address gets only its
                            // per-part inputs.
                            continue;
                        }
                        
                        value = "" + field.text;
                        break;
                }

                String label;

                // A field with attributes takes its label from the attribute value instead of its
                // type. Only the single values listed here get a name; a combined value such as 18
                // falls to "ATTR: 18".
                if (field.attributes > 0) {
                    switch (field.attributes) {
                        case 2:
                            label = "По умолчанию:";
                            break;
                            
                        case 1:
                            label = "Добавочный:";
                            break;
                            
                        case 4:
                            label = "Факс:";
                            break;
                            
                        case 8:
                            label = "Домашний:";
                            break;
                            
                        case 16:
                            label = "Мобильный:";
                            break;
                            
                        case 32:
                            label = "Другой телефон:";
                            break;
                            
                        case 64:
                            label = "Пейджер:";
                            break;
                            
                        case 128:
                            label = "Основной:";
                            break;
                            
                        case 256:
                            label = "Для сообщений:";
                            break;
                            
                        case 512:
                            label = "Рабочий:";
                            break;
                            
                        default:
                            label = "ATTR: " + field.attributes;
                    }
                } else {
                    label = labelFor(field.type);
                }

                TextFieldItem item = screen.addField(label, value, null, (short) 64, 0);
                // Keyed by the field object itself, so saveContact must be given the same record
                // instance.
                fieldWidgets.put(field, item);
            }
        }

        return screen;
    }


    /**
     * Moves the selection up one row. If that row is not actionable, steps back down, so the
     * selection never rests on a header block. When the row's top is above the view, scrolls by
     * exactly that overshoot. With no contact row listed there is nothing to move to.
     */
    protected final void onActionCode1() {
        if (selectedIndex >= items.size()) {
            return;
        }

        // At index 0 the selection stays where it is.
        if (selectedIndex > 0) {
            selectedIndex -= 1;
        }
        
        Widget selected = (Widget) items.elementAt(selectedIndex);

        if (!selected.isActionable()) {
            selectedIndex += 1;
            selected = (Widget) items.elementAt(selectedIndex);
        }

        // A row at y 40 with scrollOffset -50 gives -10, so scrollOffset becomes -40 and the row's
        // top meets the top of the view.
        int position = selected.y + scrollOffset;
        
        if (position < 0) {
            scrollOffset -= position;
        }
    }

    /**
     * Moves the selection down one row and undoes the step if the row is not actionable. When the
     * row's bottom passes the visible height, scrolls by the overshoot plus 3 pixels. With 200
     * pixels visible and a row ending at 210, scrollOffset drops by 13. With no contact row listed
     * there is nothing to move to.
     */
    protected final void onActionCode6() {
        if (selectedIndex >= items.size()) {
            return;
        }

        // On the last row the index stays where it is.
        if (selectedIndex < items.size() - 1) {
            selectedIndex += 1;
        }
        
        Widget selected = (Widget) items.elementAt(selectedIndex);

        if (!selected.isActionable()) {
            selectedIndex -= 1;
            selected = (Widget) items.elementAt(selectedIndex);
        }

        int position = getViewHeight() - (selected.y + scrollOffset + selected.getHeight());
        
        if (position < 0) {
            scrollOffset += position - 3;
        }
    }

    protected final void onKey2() {
         onActionCode1();
    }
        
    protected final void onKey4() {
    }
         
    protected final void onKey5() {
        onKey0();
    }
              
    protected final void onKey6() {
    }
    
    protected final void onKey8() {
        onActionCode6();
    }
        
    protected final void onActionCode2() {
        
    }

    protected final void onActionCode5() {

    }

    public final void paint(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
        setCompact(isCompact());

        int clipx = g.getClipX();
        int clipy = g.getClipY();
        int clipw = g.getClipWidth();
        int cliph = g.getClipHeight();
        // Rows are drawn in content coordinates, shifted by the scroll and moved down below the
        // soft-key bar.
        int offset = this.scrollOffset + softKeyHeight;

        // The clip keeps rows inside the view. The caller's clip is saved above and restored after
        // drawing.
        g.setClip(0, softKeyHeight, MainCanvas.width, viewHeight);
        g.translate(0, offset);

        if (items.size() > 0) {
            synchronized (items) {
                for (int idx = 0; idx < items.size(); idx++) {
                    Widget item = (Widget) items.elementAt(idx);

                    // Only an actionable selected row gets the focused look.
                    if ((idx == selectedIndex) && item.isActionable()) {
                        item.paintFocused(g);
                    } else {
                        item.paint(g);
                    }
                }
            }
        }

        g.translate(0, -offset);        
        g.setClip(clipx, clipy, clipw, cliph);
        
        // scroll bar
        if (contentHeight > 0) {
            // Thumb size and position scale with the view-to-content ratio. With viewHeight 200,
            // contentHeight 400 and scrollOffset -50, the thumb is 100 high and starts 25 below
            // the soft-key bar.
            int scrollH = (viewHeight * viewHeight) / contentHeight;
            int scrollY = ((viewHeight * (-scrollOffset)) / contentHeight) + softKeyHeight;
            int scrollX = MainCanvas.width - MainCanvas.scrollTrackImage.getWidth();
            int scrollW = MainCanvas.width - scrollX;
            g.drawRegion(MainCanvas.scrollTrackImage, 0, 0, scrollW, viewHeight, Sprite.TRANS_NONE, scrollX, softKeyHeight, Graphics.TOP | Graphics.LEFT);

            int scrollW2 = MainCanvas.scrollUpImage.getWidth();
            // The thumb is never taller than its image.
            int scrollH2 = Math.min(scrollH, MainCanvas.scrollUpImage.getHeight());
            g.drawRegion(MainCanvas.scrollUpImage, 0, 0, scrollW2, scrollH2, Sprite.TRANS_NONE, scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
        }
        
        paintSoftKeys(g);
    }

    public final String getLeftLabel() {
        // With no menu the left soft key shows no label.
        if (activeTitle == null) {
            return "";
        }
        
        String label = "Меню";
        
        if (hasSelection()) {
            label = "Выбрать";
        }
        
        return label;
    }

    
    public final String getRightLabel() {
        String label = "Назад";
        
        if (hasSelection() || cancelMode) {
            label = "Отмена";
        }
        
        return label;
    }
    

    
    protected final void setScrollPosition(int scrollPos) {

    }

    protected final MenuItem createTitle() {
        // Without PIM support no menu is built.
        if (!Keys.pimSupported) {
            return null;
        }
        
        MenuItem menu = new MenuItem("PIM Menu");
        menu.addChild(createCommand);
        menu.addChild(editCommand);
        menu.addChild(deleteCommand);
        menu.addChild(fromServerCommand);
        menu.addChild(serverCommand);
        menu.addChild(syncCommand);
        menu.addChild(exitCommand);

        return menu;
    }
}
