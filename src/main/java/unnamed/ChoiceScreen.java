/*
 * Shows a SelectItem's options as an exclusive list on a form that the constructor makes current
 * at once. OK copies the chosen option's text into the item's caption; both commands then return
 * the display to the main canvas and mark the menu dirty so it is redrawn.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/**
 * Экран выбора значения для SelectItem
 */
public final class ChoiceScreen extends Form implements CommandListener {
	private final Command cancel = new Command("Отмена", Command.CANCEL, 0);
	private final Command ok = new Command("Ок", Command.OK, 0);
	private final SelectItem choice;
	private final ChoiceGroup list = new ChoiceGroup("", Choice.EXCLUSIVE);

	public ChoiceScreen(SelectItem choice) {
		super("");
		append(list);
		this.choice = choice;
		// Options are appended in SelectItem order, so list indices match the item's indices.
		for (int i = 0; i < choice.optionCount(); i++) {
			list.append(choice.option(i), null);
		}
		// Preselects the item's current choice.
		list.setSelectedIndex(choice.getSelectedIndex(), true);
		addCommand(ok);
		addCommand(cancel);
		setCommandListener(this);
		Belrivex.display.setCurrent(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command.equals(ok)) {
			// Only the chosen string is passed back, through setCaption.
			choice.setCaption(list.getString(list.getSelectedIndex()));
		}
		Belrivex.display.setCurrent(MainCanvas.instance);
		// Set on both OK and cancel so the canvas repaints after the form closes.
		Menu.dirty = true;
	}
}
