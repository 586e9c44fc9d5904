/*
 * Opens a native editor for a TextFieldItem, prefilled with its caption and limited by its size
 * and constraints. OK copies the text to the owner, while Cancel clears only the box and leaves
 * the owner as it was. A smiley command, offered only when the constraints are exactly ANY, opens
 * a SmileyScreen that gets this box and the current screen. Any command marks the menu for redraw.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/**
 * Native editor for a TextFieldItem. It shows itself on construction, and OK or Cancel return to
 * MainCanvas.
 */
public final class TextInputBox extends TextBox implements CommandListener {
   /**
    * Command types are SCREEN for smileys, BACK for cancel and OK for confirm, all with priority
    * 1.
    */
   public static final Command smileyCommand = new Command("Смайлики", 1, 1);
   public static final Command cancelCommand = new Command("Отмена", 2, 1);
   public static final Command okCommand = new Command("Ок", 4, 1);
   private final TextFieldItem owner;

   public TextInputBox(TextFieldItem owner) {
      // The owner's placeholder becomes the editor's title; maxSize and constraints go straight to
      // TextBox.
      super(owner.placeholder, "", owner.maxSize, owner.constraints);
      this.owner = owner;
      if (owner.getCaption() != null) {
         this.setString(owner.getCaption());
      } else {
         this.setString("");
      }

      this.addCommand(cancelCommand);
      this.addCommand(okCommand);
      // Any added constraint flag makes the value differ from ANY, so the smiley command is left
      // out.
      if (owner.constraints == TextField.ANY) {
         this.addCommand(smileyCommand);
      }

      this.setCommandListener(this);
      Belrivex.display.setCurrent(this);
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command.equals(okCommand)) {
         this.owner.setCaption(this.getString());
         Belrivex.display.setCurrent(MainCanvas.instance);
      } else if (command.equals(cancelCommand)) {
         this.setString("");
         Belrivex.display.setCurrent(MainCanvas.instance);
      } else if (command.equals(smileyCommand)) {
         MainCanvas.setScreen(new SmileyScreen(this, MainCanvas.getCurrentScreen()));
      }

      Menu.dirty = true;
   }
}
