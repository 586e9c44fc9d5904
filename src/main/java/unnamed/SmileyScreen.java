package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/**
 * The smile picker of a text box: a grid of the loaded smiles. Choosing one inserts its alias at
 * the caret; either soft key returns to the text box, and the screen before it comes back.
 */
public final class SmileyScreen extends Menu {
	private final TextBox box;
	private int selected = 0;

	public SmileyScreen(TextBox box, Menu parent) {
		this.box = box;
		this.parent = parent;
		Belrivex.display.setCurrent(MainCanvas.instance);
		dirty = true;
	}

	private static int cellWidth() {
		return Smiles.maxWidth() + 4;
	}

	private static int cellHeight() {
		return Smiles.maxHeight() + 4;
	}

	private static int columns() {
		return (MainCanvas.width - 4) / cellWidth();
	}

	public final void paint(Graphics g) {
		g.setColor(Palette.color(50));
		g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
		int top = MainCanvas.topBarHeight() + 2;
		int cols = columns();
		int rows = (getAvailableHeight() - top) / cellHeight();
		// the first row shown keeps the selected row on screen
		int firstRow = Math.max(0, selected / cols - rows + 1);
		for (int i = firstRow * cols; i < Smiles.count() && i < (firstRow + rows) * cols; i++) {
			int cx = 2 + (i % cols) * cellWidth();
			int cy = top + (i / cols - firstRow) * cellHeight();
			if (i == selected) {
				g.setColor(Palette.color(21));
				g.fillRect(cx, cy, cellWidth(), cellHeight());
				g.setColor(Palette.color(22));
				g.drawRect(cx, cy, cellWidth() - 1, cellHeight() - 1);
			}
			Smiles.draw(g, i, cx + (cellWidth() - Smiles.widthAt(i)) / 2,
					cy + (cellHeight() - Smiles.heightAt(i)) / 2);
		}
		MainCanvas.drawTopBar(g, "Смайлики");
		paintSoftKeys(g);
	}

	public final boolean handleEvent(InputEvent event) {
		dirty = true;
		if (event.keyOrX == Keys.leftSoftKey || event.keyOrX == Keys.rightSoftKey) {
			return super.handleEvent(event);
		}
		if (event.type == 3 && (event.actionOrY == Canvas.FIRE || event.keyOrX == 53)) {
			onLeftSoftKey();
			return true;
		}
		if (event.type == 1 || event.type == 6) {
			int step = 0;
			switch (event.actionOrY) {
				case Canvas.UP: step = -columns(); break;
				case Canvas.DOWN: step = columns(); break;
				case Canvas.LEFT: step = -1; break;
				case Canvas.RIGHT: step = 1; break;
			}
			if (selected + step >= 0 && selected + step < Smiles.count()) {
				selected += step;
			}
			return step != 0;
		}
		return false;
	}

	/** Inserts the chosen smile's alias at the caret and returns to the text box. */
	public final void onLeftSoftKey() {
		try {
			box.insert(Smiles.nameAt(selected), box.getCaretPosition());
		} catch (Exception e) {
			// the box is full
		}
		onRightSoftKey();
	}

	public final void onRightSoftKey() {
		MainCanvas.setScreen(parent);
		Belrivex.display.setCurrent(box);
	}

	public final String getLeftLabel() {
		return "Выбрать";
	}

	public final String getRightLabel() {
		return "Отмена";
	}

	public final int getItemCount() {
		return Smiles.count();
	}

	protected final MenuItem createTitle() {
		return null;
	}

	protected final void setScrollPosition(int pos) {
	}
}
