/*
 * Browses the device file system through the optional file connection API, showing either the list
 * of roots (currentPath "") or the listing of one folder with ".." first. Key handlers move
 * selectedIndex and scrollOffset, which paint uses to draw the rows, highlight and path bar.
 * Opening a folder goes through updateFolder and pushes the previous path onto history, which the
 * right soft key walks back. Choosing a file reads it whole and sends it in a Packet. Create,
 * rename and delete prompts open a TextBox whose commands come back to commandAction and are
 * handed to CommandWorker, which reaches the private operations through the static accessors at
 * the end.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

public final class FileManager extends Menu implements CommandListener {

    private static final Command createCommand;
    private static final Command renameCommand;
    private static final Command deleteCommand;
    private static final Command cancelCommand;
    private static final Command okCommand;
    /**
     * Set once in the static block from the presence of the file connection system property; the
     * constructor refuses to run without it.
     */
    private static final boolean fileApiAvailable;
    /**
     * Selects how onKey0 treats a chosen file: 1 accepts images, 2 accepts audio.
     */
    private final byte mode;
    /**
     * Listing of the current folder as returned by list(), with ".." always at index 0; folder
     * names keep their trailing '/'.
     */
    private final Vector entries;
    private final Vector roots;
    /**
     * Paths visited before the current one; only its size is read, to decide whether the right
     * soft key goes up or leaves.
     */
    private final Vector history;
    /**
     * "" means the root list; otherwise a root name followed by folder names, ending in '/', e.g.
     * "root/a/b/".
     */
    private String currentPath;
    /**
     * Index into roots at the root list and into entries inside a folder.
     */
    private int selectedIndex;
    /**
     * Zero or negative pixel shift of the list; it grows more negative as the selection moves
     * below the path bar.
     */
    private int scrollOffset;
    private int rowHeight;
    private byte[] buffer;

    public FileManager(byte handler)
    {
        this.entries = new Vector();
        this.roots = new Vector();
        this.history = new Vector();
        this.currentPath = "";
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.buffer = null;
        if (!fileApiAvailable) {
            // sneakyThrow lets the constructor throw a checked Exception without a throws clause.
            throw sneakyThrow(new Exception("Unable to use FileManager!"));
        }
        this.mode = 1;
        // Two pixels of padding are added to the font height for each list row.
        this.rowHeight = MainCanvas.currentFontHeight() + 2;
        loadRoots();
    }

    public final String getStatusText() {
        return "Файловый менеджер";
    }

    /**
     * Refills roots from the registry each time the root list is shown, so roots added or removed
     * since the last visit appear.
     */
    private void loadRoots() {
        Enumeration rootEnum = FileSystemRegistry.listRoots();
        roots.removeAllElements();
        while (rootEnum.hasMoreElements()) {
            roots.addElement(rootEnum.nextElement());
        }
    }

    private static FileConnection openConnection(String path) throws IOException {
        return (FileConnection) Connector.open(new StringBuffer().append("file:///").append(path).toString());
    }

    /**
     * Returns null at the root list, when the path is not a directory, or on an I/O error; delete,
     * rename and create use this as their guard.
     */
    private FileConnection getCurrentDirectory() {
        try {
            if (currentPath.equals("")) {
                return null;
            }
            FileConnection fileConnection = openConnection(currentPath);
            return fileConnection.isDirectory() ? fileConnection : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A null path re-lists the current folder and keeps the selection, moved up to the last row
     * when the folder got shorter, as after a delete. Any other path resets the
     * selection to 0. Returns true only when a folder was listed. The root list returns false, and
     * a path without a trailing '/' changes nothing and returns false.
     */
    final boolean updateFolder(String path) {
        boolean success = false;
        // Every listing starts scrolled to the top, even a refresh that keeps the selection.
        scrollOffset = 0;
        try {
            if (path == null) {
                path = this.currentPath;
            } else {
                selectedIndex = 0;
            }
            if (path.equals("")) {
                loadRoots();
                this.currentPath = path;
            } else if (path.endsWith("/")) {
                FileConnection fileConnection = (FileConnection) Connector.open(new StringBuffer().append("file:///").append(path).toString(), Connector.READ);
                Enumeration fileEnum = fileConnection.list();
                entries.removeAllElements();
                // ".." is inserted before the real entries, which is why getSelectedEntry rejects
                // index 0.
                entries.addElement("..");
                while (fileEnum.hasMoreElements()) {
                    entries.addElement(fileEnum.nextElement());
                }
                fileConnection.close();
                // Example of the clamp: with 5 entries and row 4 selected, deleting one leaves 4
                // entries and moves the selection to 3.
                if (selectedIndex >= entries.size()) {
                    selectedIndex = entries.size() - 1;
                }
                success = true;
                this.currentPath = path;
            }
            return success;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean deleteFile(String fileName) {
        try {
            if (getCurrentDirectory() == null) {
                return false;
            }
            // fileName comes from entries, so a folder name ends in '/' and the URL points at the
            // folder.
            FileConnection fileConnection = openConnection(new StringBuffer().append(currentPath).append(fileName).toString());
            if (!fileConnection.exists()) {
                return false;
            }

            fileConnection.delete();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private boolean renameFile(String fileName, String newName) {
        try {
            if (getCurrentDirectory() == null) {
                return false;
            }
            FileConnection fileConnection = openConnection(new StringBuffer().append(currentPath).append(fileName).toString());
            if (!fileConnection.exists()) {
                return false;
            }

            // The file API's rename takes a bare new name in the same folder, not a path.
            fileConnection.rename(newName);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private boolean createFolder(String folderName) {
        try {
            if (getCurrentDirectory() == null) {
                return false;
            }
            // The trailing '/' marks the URL as a directory, which mkdir needs.
            FileConnection fileConnection = openConnection(new StringBuffer().append(currentPath).append(folderName).append('/').toString());
            fileConnection.mkdir();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Unlike the other file operations, there is no directory guard here; the name is appended to
     * currentPath as it stands.
     */
    private boolean writeFile(String fileName, byte[] data) {
        try {
            FileConnection targetFile = openConnection(new StringBuffer().append(currentPath).append(fileName).toString());
            // A missing file is created first, so null or empty data still leaves an empty file
            // and returns true.
            if (!targetFile.exists()) {
                targetFile.create();
            }
            if (!targetFile.canWrite()) {
                targetFile.close();
                return false;
            }
            if (data != null && data.length > 0) {
                OutputStream out = targetFile.openOutputStream();
                out.write(data);
                out.close();
            }
            targetFile.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public final MenuItem createTitle() {
        // The title menu holds the shared rootTitle entry and an about entry that carries a
        // command packet.
        MenuItem title = new MenuItem("");
        title.addChild(rootTitle);
        MenuItem aboutItem = new MenuItem("О Файл-Менеджере", Packet.command((short) 35));
        title.addChild(aboutItem);
        return title;
    }

    /**
     * Only types 3 to 5 are handled, and every other type returns false. While a selection is active
     * the key goes to activeTitle. Otherwise type 3 with actionOrY 8 opens the highlighted entry.
     */
    public final boolean handleEvent(InputEvent key) {
        boolean consumed = false;
        switch (key.type) {
            case 3:
            case 4:
            case 5:
                if (hasSelection()) {
                    activeTitle.handleEvent(key);
                    consumed = true;
                    break;
                }
                if (key.type == 3 && key.actionOrY == 8) {
                    onKey0();
                    consumed = true;
                    break;
                }
                // Types 3 to 5 that are not the select action go to handleKey with the key code
                // and action.
                handleKey(key.keyOrX, key.actionOrY);
                consumed = true;
        }

        return consumed;
    }

    protected final void setScrollPosition(int position) {
    }

    public final int getItemCount() {
        return 6;
    }

    /**
     * Drawing order matters: the list first, then the path bar and top bar over it, so rows
     * scrolled under either bar are hidden.
     */
    public final void paint(Graphics g) {
        int y, index;
        Graphics graphics = g;
        if (MainCanvas.topBarImage != null) {
            graphics.setColor(Palette.color(50));
            graphics.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
        }
        // The list starts below the soft key area, shifted by scrollOffset, which is zero or
        // negative.
        y = computeSoftKeyHeight() + scrollOffset;
        Enumeration itemEnum = null;
        if (currentPath.equals("")) {
            if (roots.size() == 0) {
                graphics.setColor(Palette.color(77));
                graphics.drawString("Нет папок", 3, y, 0);
            } else {
                itemEnum = roots.elements();
            }
        } else {
            itemEnum = entries.elements();
        }

        if (itemEnum != null) {
            graphics.setColor(Palette.color(77));
            index = 0;
            while (itemEnum.hasMoreElements()) {
                String itemText = (String) itemEnum.nextElement();
                // Only the selected row gets a highlight and a different text colour, and the
                // normal colour is restored for the rows after it.
                if (index == selectedIndex) {
                    Borders.fillHighlight(graphics, 0, y + 1, MainCanvas.width, rowHeight, Palette.color(21));
                    graphics.setColor(Palette.color(35));
                    graphics.drawString(itemText, 3, y, 0);
                    graphics.setColor(Palette.color(77));
                } else {
                    graphics.drawString(itemText, 3, y, 0);
                }
                y += rowHeight;
                index++;
            }
        }

        graphics.setColor(Palette.color(50));
        // Same bar position as bottomBarY in onActionCode6; the two must stay in step or the
        // selection can scroll under the bar.
        int barY = MainCanvas.height - MainCanvas.bottomBarImage.getHeight() - rowHeight;
        // barY is bumped after the fill, so the divider line lands on the bar's top edge and the
        // path text one pixel below it.
        graphics.fillRect(0, barY++, MainCanvas.width, rowHeight);
        graphics.setColor(Palette.color(5));
        graphics.drawLine(0, barY - 1, MainCanvas.width, barY - 1);
        graphics.setColor(Palette.color(77));
        graphics.drawString(new StringBuffer().append(">").append(currentPath).toString(), 3, barY, 0);
        MainCanvas.drawTopBar(g, "Файловый менеджер");
        paintSoftKeys(g);
    }

    private void goUp() {
        String currentPath = this.currentPath;
        String parentPath;
        if (currentPath == null) {
            parentPath = "";
        } else {
            // A trailing slash is skipped to find the parent: "root/a/b/" gives "root/a/", and
            // "root/" finds no earlier '/' and gives "", the root list.
            int lastSlash = currentPath.lastIndexOf('/');
            if (lastSlash == currentPath.length() - 1) {
                lastSlash = currentPath.lastIndexOf('/', lastSlash - 1);
            }
            parentPath = lastSlash < 0 ? "" : currentPath.substring(0, lastSlash + 1);
        }
        // At the root list the parent equals the current path, so nothing is pushed or reloaded.
        if (!this.currentPath.equals(parentPath)) {
            history.addElement(this.currentPath);
            updateFolder(parentPath);
        }
    }

    public final void onKey0() {
        String selectedName = null;
        if (this.currentPath.equals("")) {
            // At the root list the name is a root and is used unchanged as the path below.
            selectedName = (String) roots.elementAt(selectedIndex);
        } else {
            selectedName = (String) entries.elementAt(selectedIndex);
        }

        if (selectedName != null) {
            if (selectedName.equals("..")) {
                goUp();
                return;
            }

            String fullPath = this.currentPath.equals("") ? selectedName : new StringBuffer().append(this.currentPath).append(selectedName).toString();
            try {
                if (fullPath.endsWith("/")) {
                    // Entering a root from the root list clears history, so each browse starts
                    // from the root list.
                    if (this.currentPath.equals("")) {
                        history.removeAllElements();
                    }
                    history.addElement(this.currentPath);
                    updateFolder(fullPath);
                    return;
                }
                try {
                    switch (mode) {
                        case 1: {
                            String fileName = fullPath;
                            boolean isImage = false;
                            if (fileName != null) {
                                String lowerName = fileName.toLowerCase();
                                // The extension test ignores case, so ".JPG" is accepted.
                                if (lowerName.endsWith(".png") || lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")) {
                                    isImage = true;
                                }
                            }

                            if (!isImage) {
                                MainCanvas.addMessage("Ошибка", "Вы выбрали не графический файл, к загрузке допустимы файлы с расширениями .jpg и .png");
                                return;
                            }
                            FileConnection file = openConnection(fullPath);
                            long fileSize = file.fileSize();
                            // 10485760 bytes is 10 MiB; larger files are rejected before any read.
                            if (fileSize >= 10485760L) {
                                file.close();
                                MainCanvas.addMessage("Ошибка", "Выбран слишком большой файл!");
                                return;
                            } else {
                                // The whole file is read into one array, so the size cast to int
                                // is in range below the limit.
                                byte[] buffer = new byte[(int) fileSize];
                                DataInputStream in = file.openDataInputStream();
                                in.readFully(buffer, 0, (int) fileSize);
                                in.close();
                                file.close();
                                Menu.dirty = true;
                                Borders.pause(100);
                                // Payload layout: an int 0, the byte count, then the file bytes.
                                Packet packet = new Packet((short) 5502);
                                packet.writeInt(0);
                                packet.writeInt(buffer.length);
                                packet.writeBytes(buffer);
                                Navigator.send(packet);
                                // Set after sending the packet; no error text is shown if reading
                                // or sending fails, because the catch blocks below are empty.
                                Menu.cancelMode = true;
                                return;
                            }
                        }

                        case 2: {
                            String audioFileName = fullPath;
                            boolean isAudio = false;
                            if (audioFileName != null) {
                                String lowerAudioName = audioFileName.toLowerCase();
                                // Audio mode accepts only ".amr" and ".mp3", again ignoring case.
                                if (lowerAudioName.endsWith(".amr") || lowerAudioName.endsWith(".mp3")) {
                                    isAudio = true;
                                }
                            }
                            if (!isAudio) {
                                MainCanvas.addMessage("Ошибка", "Вы выбрали не аудио файл, к загрузке допустимы файлы с расширениями .amr и .mp3");
                                return;
                            } else {
                                FileConnection audioFile = openConnection(fullPath);
                                long audioFileSize = audioFile.fileSize();
                                if (audioFileSize >= 10485760L) {
                                    audioFile.close();
                                    MainCanvas.addMessage("Ошибка", "Выбран слишком большой файл!");
                                    return;
                                } else {
                                    // Same read and send path as the image case, with the same
                                    // size limit and packet layout.
                                    byte[] audioBuffer = new byte[(int) audioFileSize];
                                    DataInputStream audioIn = audioFile.openDataInputStream();
                                    audioIn.readFully(audioBuffer, 0, (int) audioFileSize);
                                    audioIn.close();
                                    audioFile.close();
                                    Menu.dirty = true;
                                    Borders.pause(100);
                                    Packet audioPacket = new Packet((short) 5502);
                                    audioPacket.writeInt(0);
                                    audioPacket.writeInt(audioBuffer.length);
                                    audioPacket.writeBytes(audioBuffer);
                                    Navigator.send(audioPacket);
                                    Menu.cancelMode = true;
                                    return;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    public final String getLeftLabel() {
        if (!currentPath.equals("")) {
            // Inside a folder the label follows the highlighted entry: "Войти" for a folder,
            // "Наверх" for "..", "Выбрать" for a file.
            String selectedItem = (String) entries.elementAt(selectedIndex);
            if (selectedItem != null && selectedItem.endsWith("/")) {
                return "Войти";
            }
            if (selectedItem != null && selectedItem.equals("..")) {
                return "Наверх";
            }
            return "Выбрать";
        }
        return "Выбрать";
    }

    public final void onLeftSoftKey() {
        onKey0();
    }

    public final void onRightSoftKey() {
        // With no history, or at the root list, the right soft key leaves the file manager;
        // otherwise it moves up one folder.
        if (history.size() <= 0 || currentPath.equals("")) {
            MainCanvas.showAnimator();
            Menu.reset();
        } else {
            goUp();
            // Resets the scroll again, since goUp's updateFolder does so only on its own call
            // path.
            scrollOffset = 0;
        }
    }

    public final void onActionCode1() {
        if (selectedIndex > 0) {
            selectedIndex--;
        }
        // Row top relative to the list start; when it is negative the row is hidden above, and the
        // offset rises by that amount. Example: rowHeight 20 and scrollOffset -60, moving from row
        // 3 to 2 gives yPos -20, so the offset becomes -40.
        int yPos = selectedIndex * rowHeight + scrollOffset;
        if (yPos < 0) {
            scrollOffset -= yPos;
        }
    }

    /**
     * If the new row's bottom would pass the path bar, scrollOffset drops by the overlap. With
     * bottomBarY 200, topOffset 30, selectedIndex 8 and rowHeight 20, rowBottom is 210, diff is -9 and
     * the offset falls by 9.
     */
    public final void onActionCode6() {
        int maxIndex = 0;
        if (currentPath.equals("")) {
            maxIndex = roots.size() - 1;
        } else {
            maxIndex = entries.size() - 1;
        }
        if (selectedIndex < maxIndex) {
            selectedIndex++;
        }
        // In compact mode no top bar height is counted.
        int topOffset = (compact ? 0 : MainCanvas.topBarImage.getHeight()) + scrollOffset;
        int bottomBarY = MainCanvas.height - MainCanvas.bottomBarImage.getHeight() - rowHeight;
        int rowBottom = topOffset + (selectedIndex + 1) * rowHeight;
        int diff = bottomBarY - rowBottom + 1;
        if (diff < 0) {
            scrollOffset += diff;
        }
    }

    public final void onKey1() {
        // Passing null re-lists the current folder and keeps the selection in range.
        updateFolder(null);
    }

    /**
     * '3' asks for a new folder name, '6' for the selected entry's new name, '7' confirms deleting
     * it. Each works inside a folder only; the box's command goes to commandAction.
     */
    public final void onKey3() {
        if (!currentPath.equals("")) {
            showTextBox("Новая папка", "", createCommand);
        }
    }

    public final void onKey6() {
        String name = getSelectedEntry();
        if (name != null) {
            // A folder's trailing '/' is removed, so the box shows the bare name to edit.
            showTextBox("Переименовать", name.endsWith("/") ? name.substring(0, name.length() - 1) : name, renameCommand);
        }
    }

    public final void onKey7() {
        String name = getSelectedEntry();
        if (name != null) {
            // The box only shows the name; deletion waits for the delete command in commandAction.
            showTextBox("Удалить?", name, deleteCommand);
        }
    }

    /** The highlighted folder entry, or null at the root list and on "..". */
    private String getSelectedEntry() {
        if (currentPath.equals("") || selectedIndex <= 0 || selectedIndex >= entries.size()) {
            return null;
        }
        return (String) entries.elementAt(selectedIndex);
    }

    private void showTextBox(String title, String text, Command command) {
        // Input is limited to 128 characters of any kind, and the box replaces the canvas until a
        // command is pressed.
        TextBox box = new TextBox(title, text, 128, TextField.ANY);
        box.addCommand(command);
        box.addCommand(cancelCommand);
        box.setCommandListener(this);
        Belrivex.display.setCurrent(box);
    }

    public final void onKey8() {
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command != cancelCommand) {
            // Each command except cancel is passed to CommandWorker together with this manager and
            // the TextBox holding the typed text.
            new CommandWorker(this, command, displayable);
        }
        // The canvas is shown again for every command, cancel included, and dirty is set.
        Belrivex.display.setCurrent(MainCanvas.instance);
        dirty = true;
    }

    static {
        createCommand = new Command("Создать", Command.SCREEN, 0);
        renameCommand = new Command("Переименовать", Command.SCREEN, 0);
        deleteCommand = new Command("Удалить", Command.SCREEN, 0);
        cancelCommand = new Command("Отмена", Command.BACK, 0);
        okCommand = new Command("Ок", Command.SCREEN, 0);
        // The system property is present only when the file connection API is, so its absence
        // disables the constructor.
        fileApiAvailable = System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    /**
     * These static accessors take a manager and give outside code its commands, selection, entries
     * and file operations.
     */
    static Command getOkCommand() {
        return okCommand;
    }

    static byte[] getBuffer(FileManager fileManager) {
        return null;
    }

    static boolean writeFileOf(FileManager fileManager, String fileName, byte[] data) {
        return fileManager.writeFile(fileName, data);
    }

    static Command getCreateCommand() {
        return createCommand;
    }

    static boolean createFolderOf(FileManager fileManager, String folderName) {
        return fileManager.createFolder(folderName);
    }

    static Command getRenameCommand() {
        return renameCommand;
    }

    static int getSelectedIndex(FileManager fileManager) {
        return fileManager.selectedIndex;
    }

    static Vector getEntries(FileManager fileManager) {
        return fileManager.entries;
    }

    static boolean renameFileOf(FileManager fileManager, String oldName, String newName) {
        return fileManager.renameFile(oldName, newName);
    }

    static Command getDeleteCommand() {
        return deleteCommand;
    }

    static boolean deleteFileOf(FileManager fileManager, String fileName) {
        return fileManager.deleteFile(fileName);
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so any Throwable passes through; the
        // RuntimeException return type lets callers write it as a throw statement.
        throw (T) thrown;
    }
}
