package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * The phone book's edit form for one contact: a column of labels, each above a TextFieldItem input
 * (FIRE or '5' opens the phone's text editor for it). Up and down move between the inputs. The
 * left soft key hands the contact to ScreenCallbacks.saveContact, which reads the inputs back,
 * and returns to the phone book; the right soft key returns without saving.
 */
public final class EditForm extends Menu {
	private final ScreenCallbacks owner;
	private final ContactRecord contact;
	private final String leftLabel;
	private final String rightLabel;
	/** Labels and inputs, top to bottom. */
	private final Vector items = new Vector();
	private int selectedIndex = -1;
	/** Zero or below: paint translates the content by it. */
	private int scrollOffset = 0;
	private int contentHeight = 3;

	public EditForm(ScreenCallbacks owner, ContactRecord contact, String leftLabel, String rightLabel) {
		this.owner = owner;
		this.contact = contact;
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		this.parent = (Menu) owner;
	}

	/**
	 * Adds a label and below it an input holding value, with at most maxChars characters of the
	 * TextField constraints. The label titles the editor and shows while the input is empty. The
	 * first input added is selected.
	 */
	public TextFieldItem addField(String label, String value, String hint, short maxChars, int constraints) {
		int right = MainCanvas.width - MainCanvas.scrollTrackImage.getWidth() - 4;

		TextItem title = new TextItem(label);
		title.setBounds(4, contentHeight, 0, right);
		contentHeight += title.getHeight() + 1;
		items.addElement(title);

		TextFieldItem input = new TextFieldItem(value, label, 6645093, maxChars, constraints);
		input.setBounds(4, contentHeight, 0, right);
		contentHeight += input.getHeight() + 4;
		items.addElement(input);

		if (selectedIndex < 0) {
			selectedIndex = items.size() - 1;
		}
		return input;
	}

	private Widget selected() {
		return (selectedIndex >= 0) ? (Widget) items.elementAt(selectedIndex) : null;
	}

	/** FIRE or '5' opens the selected input; everything else goes to Menu's key handling. */
	public boolean handleEvent(InputEvent event) {
		Widget input = selected();

		if (event.type == 3 && !hasSelection() && input != null
				&& event.keyOrX != Keys.leftSoftKey && event.keyOrX != Keys.rightSoftKey
				&& input.handleEvent(event)) {
			dirty = true;
			return true;
		}
		return super.handleEvent(event);
	}

	public void onLeftSoftKey() {
		owner.saveContact(contact);
		back();
	}

	public void onRightSoftKey() {
		back();
	}

	private void back() {
		MainCanvas.setScreen(parent);
		dirty = true;
	}

	/** Moves to the previous input and scrolls its label into view. */
	protected void onActionCode1() {
		for (int i = selectedIndex - 1; i >= 0; i--) {
			if (((Widget) items.elementAt(i)).isActionable()) {
				selectedIndex = i;
				break;
			}
		}
		Widget input = selected();

		if (input != null) {
			int top = (selectedIndex > 0) ? ((Widget) items.elementAt(selectedIndex - 1)).y : input.y;

			if (top + scrollOffset < 0) {
				scrollOffset = -top + 3;
			}
		}
	}

	/** Moves to the next input and scrolls it into view. */
	protected void onActionCode6() {
		for (int i = selectedIndex + 1; i < items.size(); i++) {
			if (((Widget) items.elementAt(i)).isActionable()) {
				selectedIndex = i;
				break;
			}
		}
		Widget input = selected();

		if (input != null) {
			int overshoot = (input.y + input.getHeight() + scrollOffset) - getViewHeight();

			if (overshoot > 0) {
				scrollOffset -= overshoot + 3;
			}
		}
	}

	protected void onKey2() {
		onActionCode1();
	}

	protected void onKey8() {
		onActionCode6();
	}

	public void paint(Graphics g) {
		g.setColor(Palette.color(50));
		g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
		setCompact(isCompact());

		int clipx = g.getClipX();
		int clipy = g.getClipY();
		int clipw = g.getClipWidth();
		int cliph = g.getClipHeight();
		int offset = scrollOffset + softKeyHeight;
		// TextItem skips the lines that this translation puts off screen.
		totalSize = offset;

		g.setClip(0, softKeyHeight, MainCanvas.width, viewHeight);
		g.translate(0, offset);

		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Widget item = (Widget) items.elementAt(i);

				if (i == selectedIndex) {
					item.paintFocused(g);
				} else {
					item.paint(g);
				}
			}
		}

		g.translate(0, -offset);
		g.setClip(clipx, clipy, clipw, cliph);
		paintSoftKeys(g);
	}

	public String getLeftLabel() {
		return leftLabel;
	}

	public String getRightLabel() {
		return rightLabel;
	}

	public int getItemCount() {
		return items.size();
	}

	protected MenuItem createTitle() {
		return null;
	}

	protected void setScrollPosition(int pos) {
		scrollOffset = -pos;
	}
}
