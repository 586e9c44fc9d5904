/*
 * Builds and drives a tree of pop-up menus. load reads a depth-first stream of titled rows, each
 * with optional packet bytes, and addChild sizes each level as its rows arrive. show places a
 * level on screen, and paint draws it together with every open submenu below it. Key and pointer
 * input enters at the root's handleEvent and is passed down through the selected row while that
 * row's submenu is open. expanded, selectedIndex and the stored position are the state that
 * painting and hit-testing share, and choosing a row without children fires its action through
 * toggleExpanded.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

public final class MenuItem implements ListEntry {
	/**
	 * A value above 100 makes the row pick a roster group when chosen; below 100 the child list
	 * gets a default capacity, otherwise capacity 0.
	 */
	private final byte type;

	public MenuItem(String title) {
		this((byte) 0, title);
	}

	private final String title;

	private byte[] data;

	public MenuItem(byte type, String title) {
		this.type = type;
		this.title = title;
		this.data = null;
		children = (type < 100 ? new Vector() : new Vector(0));
	}

	/**
	 * Used by load for each row read from the stream; such a row starts with an empty child list.
	 */
	public MenuItem(String title, byte[] data) {
		type = 0;
		this.title = title;
		this.data = data;
		children = new Vector(0);
	}

	/**
	 * Neither the byte array nor the flag is used; this builds a disabled row with no data.
	 */
	public MenuItem(String title, byte[] data,
			boolean enabled) {
		type = 0;
		this.title = title;
		this.data = null;
		children = new Vector(0);
		this.enabled = false;
	}

	/**
	 * The stream holds a short row count, then for each row its title, its bytes and, recursively,
	 * that row's own rows, so a tree is read depth-first. An exception stops reading and keeps the
	 * rows added so far.
	 */
	public final void load(DataInputStream stream) {
		try {
			int count;
			if ((count = stream.readShort()) > 0) for (int index = 0; index < count; index++) {
				MenuItem child = new MenuItem(
						stream.readUTF(), Widget
								.readBytes(stream));

				addChild(child);
				child.load(stream);
				// A row with neither bytes nor children has no effect, so it is disabled and
				// selection skips it.
				if ((child.data == null) && !child.hasChildren()) {
					child.enabled = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final Vector children;

	/**
	 * Width is the widest title plus " > ", and height grows per row: with a 14 px font, three
	 * rows and one "-" separator give 14*3+5 = 47.
	 */
	public final void addChild(MenuItem child) {
		this.children.addElement(child);
		this.menuWidth = Math.max(this.menuWidth, MainCanvas.textWidth(child.title + " > ",
				MainCanvas.getCurrentFont()));
		this.menuHeight += ("-".equals(child.title) ? 5 : MainCanvas.getCurrentFont().getHeight());
	}

	private boolean hasChildren() {
		return ((this.children != null) && (this.children.size() > 0));
	}

	public final int getChildCount() {
		if (this.children != null) {
			return this.children.size();
		}
		return 0;
	}

	public boolean enabled = true;

	public boolean expanded = false;

	public boolean hasSubmenu = false;

	private int selectedIndex = 0;

	private int menuX = 0, menuY = 0;

	private int anchorX = 0;

	private int menuWidth = 0, menuHeight = 0;

	/**
	 * Screen height left after the bottom bar and this menu's full height, framing included.
	 */
	public final int getMaxHeight() {
		return MainCanvas.height - MainCanvas.bottomBarHeight() - getTotalHeight();
	}

	/**
	 * Adds 2 px of framing above and 2 px below the rows.
	 */
	private int getTotalHeight() {
		return this.menuHeight + 2 + 2;
	}

	public final void paint(Graphics g) {
		// draws this menu, then each expanded submenu in turn
		MenuItem menu = this;
		// Each pass draws one level, then moves to the expanded child it found. If several rows
		// are expanded, the last one wins.
		for (;;) { int
				x = menu.menuX, y = menu.menuY, anchorX = menu.anchorX, openIndex = -1, rowX = x + 2, rowY = y + 2;
			g.setColor(Palette.color(42));
			g.fillRect(x, y, menu.menuWidth + 2 + 2,
					menu.getTotalHeight());
			g.setColor(Palette.color(43));
			g.drawRect(x + 1, y + 1, menu.menuWidth + 1
					+ 1 - 1, menu.getTotalHeight() - 2 - 1);
			// rowY advances by the same per-row heights that addChild summed, so rows line up with
			// childAt's hit test.
			for (int index = 0; index < menu.children.size(); index++) { int rowHeight;
				MenuItem child = (MenuItem) menu.children
						.elementAt(index);
				String label = child.title;
				if ("-".equals(label)) rowHeight = 5;
				else rowHeight = MainCanvas.currentFontHeight();
				if (menu.selectedIndex == index) {
					g.setColor(Palette.color(44));
					g.drawRect(rowX, rowY, menu.menuWidth - 1,
							rowHeight - 1);
					g.setColor(Palette.color(45));
					g.fillRect(rowX + 1, rowY + 1,
							menu.menuWidth - 2, rowHeight - 2);
				}
				// The down triangle marks the selected row that has a submenu, and the up triangle
				// marks the others. Both are right-aligned and vertically centred on the font
				// height.
				if (child.hasChildren()) {
					if (menu.selectedIndex == index) {
						if (MainCanvas.triangleDownImage != null) g
								.drawImage(
										MainCanvas.triangleDownImage,
										x + menu.menuWidth
												+ 2
												- MainCanvas.triangleDownImage
														.getWidth(),
										rowY
												+ MainCanvas.currentFontHeight()
												/ 2
												- MainCanvas.triangleDownImage
														.getHeight() / 2, 0);
					} else if (MainCanvas.triangleUpImage != null) g
							.drawImage(
									MainCanvas.triangleUpImage,
									x + menu.menuWidth + 2
											- MainCanvas.triangleUpImage
													.getWidth(),
									rowY + MainCanvas.currentFontHeight() / 2
											- MainCanvas.triangleUpImage
													.getHeight() / 2, 0);
					if (child.expanded) openIndex = index;
				}
				// An enabled "-" row is drawn as text, while a disabled one becomes a horizontal
				// line across the row's middle.
				if (child.enabled) MainCanvas.drawTextColor(g, rowX + 1 + 1,
						rowY, label, Palette.color(47));
				else if ("-".equals(label)) {
					g.setColor(Palette.color(46));
					g.drawLine(rowX + 1 + 1, rowY + (rowHeight >> 1), x
							+ menu.menuWidth - 2 + 1,
							rowY + (rowHeight >> 1));
				} else MainCanvas.drawTextColor(g, rowX + 1 + 1,
						rowY, label, Palette.color(46));
				rowY += rowHeight;
			}
			// Anchors are MIDP Graphics flags: 24 is TOP|RIGHT, 20 is TOP|LEFT, 36 is BOTTOM|LEFT
			// and 40 is BOTTOM|RIGHT. Cases 0 and 1 hang the corner below the last row, and cases
			// 2 and 3 sit it above the top edge, pointing at the x that show received.
			if (menu.hasSubmenu) switch (menu.arrowSide) {
			case 0:
				g.drawImage(MainCanvas.cornerUpLeftImage,
						anchorX + 1, rowY, 24);
				break;
			case 1:
				g.drawImage(MainCanvas.cornerUpRightImage,
						anchorX - 1, rowY, 20);
				break;
			case 2:
				g.drawImage(MainCanvas.cornerDownRightImage,
						anchorX - 1, y + 2, 36);
				break;
			case 3:
				g.drawImage(MainCanvas.cornerDownLeftImage,
						anchorX + 1, y + 2, 40);
			}
			// The loop ends at the first level without an open submenu.
			if (openIndex < 0) break;
			menu = (MenuItem) menu.children
					.elementAt(openIndex);
		}
	}

	/**
	 * depth counts nested skips over disabled rows. Once it exceeds the row count, selection falls
	 * back to row 0, which ends the recursion when every row is disabled.
	 */
	private void moveSelection(boolean down) {
		if (depth > children.size()) {
			selectedIndex = 0;
			return;
		}
		MenuItem selected = (MenuItem) children.elementAt(selectedIndex);
		// When the selected row's submenu is open, the step moves inside that submenu, one level
		// down, instead of this menu.
		MenuItem menu = selected.expanded ? selected : this;
		menu.selectedIndex += (down ? 1 : -1);
		// Wraps both ways: with 4 rows, moving down from 3 gives 4, which becomes 0, and moving up
		// from 0 gives -1, which becomes 3.
		if (menu.selectedIndex == menu.children.size()) menu.selectedIndex = 0;
		else if (menu.selectedIndex < 0) menu.selectedIndex = (menu.children
				.size() - 1);
		selected = (MenuItem) menu.children
				.elementAt(menu.selectedIndex);
		// Landing on a disabled row repeats the same step from there.
		if (!selected.enabled) {
			depth += 1;
			menu.moveSelection(down);
			depth -= 1;
		}
	}

	/**
	 * Returns true when a submenu was toggled, and false when the row's action was fired instead;
	 * callers then close the menu.
	 */
	private boolean toggleExpanded() {
		MenuItem localMenuItem1 = (MenuItem) children.elementAt(selectedIndex);
		if (localMenuItem1.hasChildren()) {
			localMenuItem1.expanded = (!localMenuItem1.expanded);
			if (localMenuItem1.expanded) {
				// The submenu opens 4 px inside this menu's right edge. Its y is menuY plus the
				// heights of the rows above the selected one, less 4.
				int x = menuX + menuWidth - 2 - 2;

				int y = menuY;
				for (int index = 0; index < selectedIndex; index++) {
					MenuItem row = (MenuItem) children
							.elementAt(index);

					y += ("-".equals(row.title) ? 5 : MainCanvas
							.currentFontHeight());
				}
				y -= 4;
				localMenuItem1.show(x, y);
			}
			return true;
		}
		// A row without children acts on its action: types above 100 go to the roster's selected
		// group, and any data is sent. When data[0] is 0 the current tab is
		// remembered first, so that the answer lands there.
		localMenuItem1.selectedIndex = 0;
		localMenuItem1.expanded = false;
		if (localMenuItem1.type > 100) {
			RosterScreen localRosterScreen = (RosterScreen) Messenger
					.getCurrentSession();

			Selectable localSelectable = localRosterScreen.getSelectedGroup();

			localSelectable.select(localMenuItem1.type);
		}
		if (localMenuItem1.data != null) {
			if (localMenuItem1.data[0] == 0) MainCanvas.animator.start();
			NetworkClient.onPacket(localMenuItem1.data);
		}
		return false;
	}

	/**
	 * Closes only the deepest open level. If the selected row is expanded, the call recurses into
	 * it; otherwise this menu itself closes. Both paths reset the selection to row 0.
	 */
	private void collapse() {
		MenuItem localMenuItem = (MenuItem) children.elementAt(selectedIndex);
		if (localMenuItem.expanded) {
			selectedIndex = 0;
			localMenuItem.expanded = false;
			localMenuItem.collapse();
		} else {
			selectedIndex = 0;
			expanded = false;
		}
	}

	public final MenuItem getChild(int index) {
		if ((children != null) && (index >= 0)
				&& (index < children.size())) {
			return (MenuItem) children.elementAt(index);
		}
		return null;
	}

	/**
	 * Tests this level's row area, which excludes the 4 px of framing, or any open submenu chain
	 * below it.
	 */
	private boolean containsPoint(int x, int y) {
		boolean inside = (x >= menuX) && (x <= menuX + menuWidth)
				&& (y >= menuY) && (y <= menuY + menuHeight);
		MenuItem selected = (MenuItem) children.elementAt(selectedIndex);
		if (selected.expanded) inside = inside || selected.containsPoint(x,
				y);
		return inside;
	}

	/**
	 * Accepts x across the width where paint draws it (show has already moved menuX by
	 * arrowOffsetX); rows are measured as paint draws them (font height, 5 for a separator).
	 * Returns null outside the rows or for a disabled row.
	 */
	private ListEntry childAt(int x, int y) {
		if ((x < menuX)
				|| (x > menuX + menuWidth)) return null;
		// Example with menuY 10, a 14 px font and rows "A", "-", "B": y = 35 gives an offset of
		// 23. Subtracting 14 leaves 9 and index 1, subtracting 5 leaves 4 and index 2, and
		// subtracting 14 goes negative, so row B is hit.
		int offset = y - (menuY + 2);
		int index = 0;
		while (offset >= 0 && index < children.size() && (offset -= ("-".equals(((MenuItem) children.elementAt(index)).title) ? 5 : MainCanvas.currentFontHeight())) >= 0) index++;
		if ((y < menuY + 2)
				|| (index >= children.size())) return null;
		MenuItem child = (MenuItem) children.elementAt(index);
		return child.enabled ? child : null;
	}

	/**
	 * A drag inside the open submenu is handed to it. A drag onto another enabled row here closes
	 * open submenus and moves the selection. A drag off the rows closes the deepest open level.
	 */
	private void onPointerDragged(int paramInt1, int paramInt2) {
		MenuItem localMenuItem1 = (MenuItem) children.elementAt(selectedIndex);
		if ((localMenuItem1.hasChildren()) && (localMenuItem1.expanded)
				&& (localMenuItem1.containsPoint(paramInt1, paramInt2))) {
			localMenuItem1.onPointerDragged(paramInt1, paramInt2);
			return;
		}
		ListEntry localListEntry;
		if ((localListEntry = childAt(paramInt1, paramInt2)) != null) {
			if (children != null) {
				int j;
				if (((j = children.indexOf(localListEntry)) >= 0)
						&& (selectedIndex != j)) {
					Enumeration localEnumeration = children.elements();
					while (localEnumeration.hasMoreElements()) {
						MenuItem localMenuItem2;
						if ((localMenuItem2 = (MenuItem) localEnumeration
								.nextElement()).expanded) {
							collapse();
							localMenuItem2.collapse();
							localMenuItem2.expanded = false;
						}
					}
					selectedIndex = j;
					// Menu.dirty is set only when the selection actually changes.
					Menu.dirty = true;
				}
			}
		} else collapse();
	}

	/**
	 * After forwarding, this level copies the submenu's expanded state so the chain stays
	 * consistent. A release outside the rows changes nothing.
	 */
	private void onPointerReleased(int x, int y) {
		MenuItem selected = (MenuItem) children.elementAt(selectedIndex);
		if ((selected.hasChildren()) && (selected.expanded)
				&& (selected.containsPoint(x, y))) {
			selected.onPointerReleased(x, y);
			expanded = selected.expanded;
			return;
		}
		// Releasing on an enabled row acts as a confirm. A fired action returns false, and this
		// menu then closes.
		if ((childAt(x, y) != null)
				&& ((expanded = toggleExpanded()) != true)) collapse();
	}

	/**
	 * Returns true when the event was consumed. Types 7 and 8 drag, 9 releases, 3 handles confirm
	 * or back keys, and 1 or 6 moves the selection. Every other type is passed on.
	 */
	public final boolean handleEvent(InputEvent event) {
		boolean bool = true;
		switch (event.type) {
		case 7: // '\007'
			onPointerDragged(event.keyOrX, event.actionOrY);
			break;
		case 8:
			onPointerDragged(event.keyOrX, event.actionOrY);
			break;
		case 9:
			onPointerReleased(event.keyOrX, event.actionOrY);
			break;
		// The confirm keys are 53, 54, action 8 or 5, and the left soft key. Confirm is forwarded
		// down while the selected row's submenu is open, otherwise it toggles or fires the row
		// here.
		case 3: // '\003'
			if ((event.keyOrX == 53)
					|| (event.keyOrX == 54)
					|| (event.actionOrY == 8)
					|| (event.actionOrY == 5)
					|| (event.keyOrX == Keys.leftSoftKey)) {
				MenuItem localMenuItem1 = (MenuItem) children.elementAt(selectedIndex);
				if ((localMenuItem1.hasChildren())
						&& (localMenuItem1.expanded)) {
					localMenuItem1.handleEvent(event);
					expanded = localMenuItem1.expanded;
				} else expanded = toggleExpanded();
			} else if ((event.keyOrX == Keys.rightSoftKey)
					|| (event.keyOrX == 52)
					|| (event.actionOrY == 2)) {
				// Back closes an open submenu but keeps this menu showing. Without an open
				// submenu, this menu itself closes.
				MenuItem localMenuItem2 = (MenuItem) children.elementAt(selectedIndex);
				if (localMenuItem2.expanded) {
					localMenuItem2.selectedIndex = 0;
					localMenuItem2.expanded = false;
					expanded = true;
				} else {
					selectedIndex = 0;
					expanded = false;
				}
			}
			if (!expanded) collapse();
			break;
		// 50 or action 1 moves up, and 56 or action 6 moves down. Other keys are still reported as
		// consumed.
		case 6: // '\006'
		case 1: // '\001'
			if ((event.keyOrX == 50) || (event.actionOrY == 1)) moveSelection(false);
			else if ((event.keyOrX == 56)
					|| (event.actionOrY == 6)) moveSelection(true);
			break;
		case 2: // '\002'
		case 4: // '\004'
		case 5: // '\005'
		default:
			bool = false;
		}

		return bool;
	}

	/**
	 * -1 until show picks a corner for a menu with hasSubmenu. 0 to 3 select the corner image that
	 * paint draws.
	 */
	private int arrowSide = -1;

	private int arrowOffsetX = 0, arrowOffsetY = 0;

	public int id = -1;

	public Widget owner = null;

	/**
	 * Recursion counter for moveSelection; it is back to 0 after each top-level call.
	 */
	private int depth = 0;

	/**
	 * For a menu with hasSubmenu, the quarter of the screen holding (x, y) picks the corner. In
	 * the lower half, the menu is lifted above the point by its full height plus the corner
	 * height; in the upper half, it is pushed down by the corner height.
	 */
	public final void show(int x, int y) {
		this.menuX = x;
		this.menuY = y;
		this.anchorX = this.menuX;

		new StringBuffer().append("Show: ").append(x).append("x")
				.append(y).append(" of ").append(this.title).toString();
		if (this.hasSubmenu) {
			this.arrowSide = 0;
			if (y > MainCanvas.height / 2) {
				if (x > MainCanvas.width / 2) this.arrowSide = 0;
				else this.arrowSide = 1;
			} else if (x > MainCanvas.width / 2) this.arrowSide = 3;
			else this.arrowSide = 2;
			switch (this.arrowSide) {
			case 0:
				this.arrowOffsetX = (-MainCanvas.cornerUpLeftImage.getWidth());
				break;
			case 1:
				this.arrowOffsetX = (-(MainCanvas.cornerUpRightImage.getWidth() << 1));
				break;
			case 2:
				this.arrowOffsetX = (-MainCanvas.cornerDownRightImage.getWidth());
				break;
			case 3:
				this.arrowOffsetX = (-MainCanvas.cornerDownLeftImage.getWidth());
				break;
			default:
				this.arrowOffsetX = 0;
			}
			switch (this.arrowSide) {
			case 0:
				this.arrowOffsetY = (-MainCanvas.cornerUpLeftImage.getHeight() - getTotalHeight());
				break;
			case 1:
				this.arrowOffsetY = (-MainCanvas.cornerUpRightImage.getHeight() - getTotalHeight());
				break;
			case 2:
				this.arrowOffsetY = MainCanvas.cornerDownRightImage.getHeight();
				break;
			case 3:
				this.arrowOffsetY = MainCanvas.cornerDownLeftImage.getHeight();
				break;
			default:
				this.arrowOffsetY = 0;
			}
			this.menuY += this.arrowOffsetY;
			this.menuX += this.arrowOffsetX;
		}
		// Keeps a 4 px right margin: with a 240 px screen, menuWidth 100 and x 150, 254 > 236, so
		// menuX becomes 240-100-4-4 = 132.
		if (this.menuX + this.menuWidth + 2 + 2 > MainCanvas.width - 4) {
			this.menuX = (MainCanvas.width - this.menuWidth - 2 - 2 - 4);
		}
		if (this.menuX < 0) {
			this.menuX = 0;
		}
		// The height clamp runs before the zero clamp, so a menu taller than the available height
		// ends up at y = 0.
		if (this.menuY + getTotalHeight() > Menu.getAvailableHeight()) {
			this.menuY = (Menu.getAvailableHeight() - getTotalHeight());
		}
		if (this.menuY < 0) {
			this.menuY = 0;
		}
		this.expanded = true;
	}
}
