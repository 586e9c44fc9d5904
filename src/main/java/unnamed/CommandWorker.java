/*
 * Runs one file-manager command on its own thread. The constructor starts the thread at once. run
 * compares the command by identity with the FileManager command accessors and then does one of
 * four things: writes the buffer to a named file, creates a folder, renames the selected entry or
 * deletes it. Names come from the TextBox text or from the entry at the selected index. Each
 * branch that completes asks the owner to refresh its folder view.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class CommandWorker extends Thread {
    private Command command;
    private Displayable displayable;
    
    private final FileManager owner;
    
    public CommandWorker(FileManager owner, Command command, Displayable displayable) {
        this.owner = owner;
        this.command = command;
        this.displayable = displayable;
        // The thread starts inside the constructor, so every field must be assigned before this
        // line, and callers only construct the worker without calling start.
        this.start();
    }

    public final void run() {
        // Any exception is swallowed, so the command silently does nothing. This includes a failed
        // cast of the displayable to TextBox and an out-of-range selected index.
        try {
            String name;
            // Commands are compared with ==, so only the exact instances returned by FileManager
            // match, and any other command does nothing.
            if (this.command == FileManager.getOkCommand()) {
                // запись файла
                name = ((TextBox)this.displayable).getString();
                // Without a buffer nothing is written and the folder is not refreshed; the name
                // itself is not checked for emptiness in this branch.
                if (FileManager.getBuffer(this.owner) != null) {
                    FileManager.writeFileOf(this.owner, name, FileManager.getBuffer(this.owner));
                    this.owner.updateFolder(null);
                }
            } else if (this.command == FileManager.getCreateCommand()) {
                // создание папки
                if ((name = ((TextBox)this.displayable).getString()) != null && name.length() > 0) {
                    FileManager.createFolderOf(this.owner, name);
                    this.owner.updateFolder(null);
                }
            }  else if (this.command == FileManager.getRenameCommand()) {
                // переименование
                name = (String)FileManager.getEntries(this.owner).elementAt(FileManager.getSelectedIndex(this.owner));
                String newName = ((TextBox)this.displayable).getString();
                // Both the old name and a non-empty new name are required before renaming.
                if (name != null && newName != null && newName.length() > 0) {
                    FileManager.renameFileOf(this.owner, name, newName);
                    this.owner.updateFolder(null);
                }
            }  else if (this.command == FileManager.getDeleteCommand()) {
                //  удаление
                if ((name = (String)FileManager.getEntries(this.owner).elementAt(FileManager.getSelectedIndex(this.owner))) != null) {
                    FileManager.deleteFileOf(this.owner, name);
                    this.owner.updateFolder(null);
                }
            }
        }

        catch (Exception e) {}
    }
}
