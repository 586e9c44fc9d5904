/*
 * A container widget that holds an ordered list of child widgets. It reads its own settings and
 * its children from a tagged byte stream, and it lays the children out in wrapping rows. It keeps
 * one selected child and passes touch and key events to it. Key navigation moves the selection
 * only once the parent's hitTest reports the target child as visible. Painting, searching, saving,
 * timers and anchor jumps all walk the same children list, and several of them lock it, while
 * sizing, hit tests, refresh and close are handed to the parent.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

public final class ComponentBlock extends Widget implements Container {

	/**
	 * The children in layout and navigation order; selectedIndex indexes into this list, and the
	 * list also serves as the lock for adding, layout, replacement, painting and selection scans.
	 */
	private Vector components;
	/**
	 * A value of -1 means nothing is selected, and handleEvent treats any negative value the same
	 * way.
	 */
	private int selectedIndex;
	/**
	 * Returned by isActionable, so a block loaded with this flag off cannot become the selection
	 * of its own parent.
	 */
	private boolean focusable;
	/**
	 * A value of -1 means no fill; paintComponents fills only when the value is zero or more.
	 */
	private int backgroundColor;
	/**
	 * Set from the action of each type 1 key event and cleared to 0 after a selection move.
	 */
	private int pendingKey;

	/**
	 * Width and height come from the parent's content width and preferred height; with a null
	 * parent they keep their defaults.
	 */
	public ComponentBlock(Container parent) {
		focusable = true;
		backgroundColor = -1;
		pendingKey = 0;
		this.parent = parent;
		components = new Vector();
		if (parent != null) {
			width = parent.getContentWidth();
			height = parent.getPreferredHeight();
		}
		this.selectedIndex = -1;
	}

	/**
	 * Reads one-byte codes until a 0 code, each followed by its value; unknown codes go to
	 * skipParam. Any exception ends reading, but the image cache flush after the catch still runs.
	 */
	public final void load(DataInputStream dataInput) {
		try {
			byte code;
			while ((code = dataInput.readByte()) != 0) {
				Widget component;
				short componentCount;
				byte groupIndex;
				switch (code) {
					case -127:
						// list of nested components
						componentCount = dataInput.readShort();
						// Holds the group id of the last RadioButton read, or -1 if there was
						// none, and that value is passed to deleteGroup once the list is read.
						groupIndex = (byte) -1;

						for (int i = 0; i < componentCount; i++) {
							// Elements that readElement returns as null are skipped and not added.
							if ((component = Page.readElement(dataInput, this)) != null) {
								addComponent(component);
								if (component instanceof RadioButton) {
									groupIndex = ((RadioButton) component).getGroupId();
								}
							}
						}
						GroupStore.deleteGroup(groupIndex);
						break;
					case 18:
						this.focusable = dataInput.readByte() > 0;
						break;
					case 20:
						this.align = dataInput.readByte();
						break;
					case 51:
						this.backgroundColor = dataInput.readInt();
						break;
					case 53:
						this.width = dataInput.readInt();
						break;
					case 63:
						this.index = dataInput.readInt();
						break;
					default:
						skipParam(code, dataInput);
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Belrivex.imageCache.requestFlush();
	}

	public final String toString() {
		return "Block with " + components.size() + " components";
	}

	public final void addComponent(Widget component) {
		synchronized (components) {
			component.parent = this;
			components.addElement(component);
		}
	}

	/**
	 * Searches depth first, testing each child before its descendants; any exception is swallowed,
	 * and null means no match.
	 */
	public final Widget findById(int componentId) {
		try {
			for (int i = 0; i < components.size(); i++) {
				Widget component = (Widget) components.elementAt(i);
				if (component.index == componentId)
					return component;

				if (component instanceof Container) {
					Widget result = ((Container) component).findById(componentId);
					if (result != null)
						return result;
				}

			}
		} catch (Exception e) {
		}
		return null;
	}

	public final String getValue() {
		String value = null;
		Widget component = (Widget) components.elementAt(selectedIndex);
		if (component != null) {
			value = component.getCaption();
		}
		return value;
	}

	/**
	 * A child whose selectable flag is false always starts a new row, as does any child once posX
	 * + 2 passes contentRight. A new row starts at x, the previous row's height plus a 3 px gap
	 * lower, and never above the lowest bottom so far. For example, a 20 px row at y 10 puts the
	 * next row at 33.
	 */
	public final void setBounds(int left, int top, int step, int contentRight) {
		int topAfterLast = top;
		int lastRowHeight = 0;

		if (align == 2) {
			width = contentRight - left;
		}

		this.x = left;
		this.y = top;

		int boxRightBound = left;
		int contentHeight;
		synchronized (components) {
			Enumeration names = components.elements();

			int posX = left;
			int posY = top;

			while (names.hasMoreElements()) {
				Widget component = (Widget) names.nextElement();
				// start a new row for non-inline components or when the row is full
				if (!component.selectable || posX + 2 > contentRight) {
					posX = this.x;
					posY += lastRowHeight + 3;
					if (posY < topAfterLast) {
						posY = topAfterLast;
					}
					lastRowHeight = 0;
				}
				component.updateFont();
				component.setBounds(posX, posY, lastRowHeight, contentRight);
				int itemHeight = component.getContentHeight();
				int itemTopY = component.getY();
				// The row height is reset when the child was placed on a new y, and otherwise
				// grows to the tallest child in the row.
				if (posY != itemTopY || lastRowHeight < itemHeight) {
					lastRowHeight = itemHeight;
				}
				posX = component.getRight();
				posY = itemTopY;
				if (itemTopY + itemHeight > topAfterLast)
					topAfterLast = posY + itemHeight;

				if (itemTopY > topAfterLast)
					topAfterLast = itemTopY;

				boxRightBound = Math.max(boxRightBound, component.x + component.getWidth());
			}
			// For example, with top 10 and the lowest bottom at 50, the height is 41.
			contentHeight = topAfterLast - top + 1;
		}
		// Align 1 shrinks the block to the right edge of its widest child, while align 2, earlier,
		// stretched it to contentRight.
		if (align == 1)
			width = boxRightBound - x;

		height = contentHeight;
		// The loop starts at -1, so it checks indexes 0 to size-1 and selects the first actionable
		// child.
		if (selectedIndex < 0) {
			for (int i = selectedIndex; i < components.size() - 1; ++i) {
				Widget component = (Widget) components.elementAt(i + 1);
				if (component.isActionable()) {
					selectedIndex = i + 1;
					return;
				}
			}
		}
	}

	/**
	 * Touch types 7 to 9 go to the first child containing the point; types 1 and 3 for keys go to
	 * the selected child first and then drive the selection. A touch event always returns false.
	 */
	public final boolean handleEvent(InputEvent event) {
		boolean eventHandled = false;
		int componentIndex = selectedIndex;
		if (components.size() == 0)
			return false;
		// 7..9: touch events
		if (event.type >= 7 && event.type <= 9) {
			int px = event.keyOrX;
			int py = event.actionOrY;
			Widget component = null;
			for (int i = 0; i < components.size(); i++) {
				if (((Widget) components.elementAt(i)).contains(px, py)) {
					// The first child that contains the point is taken.
					component = (Widget) components.elementAt(i);
					break;
				}
			}
			if (component != null) {
				switch (event.type) {
					case 7:
						if (component.isActionable()) {
							selectedIndex = components.indexOf(component);
							component.handleEvent(event);
							MainCanvas.resetTransition();
						}
						break;
					case 9:
						if (component.isActionable()) {
							int newIndex = components.indexOf(component);
							if (newIndex != selectedIndex) {
								selectedIndex = newIndex;
								MainCanvas.resetTransition();
							}
							component.handleEvent(event);
						}
				}
			}
		} else if (componentIndex < 0) {
			// 6: down, 1: up
			if (event.actionOrY == 6) {
				selectedIndex = 0;
				MainCanvas.resetTransition();
			} else if (event.actionOrY == 1) {
				selectedIndex = components.size() - 1;
				MainCanvas.resetTransition();
			}
			eventHandled = selectedIndex >= 0;

		} else {
			Widget component = (Widget) components.elementAt(componentIndex);
			if (component == null)
				return eventHandled;

			// The selected child gets the first chance to consume the event.
			if (component.handleEvent(event)) {
				return true;
			}

			if (event.type == 1 || event.type == 3) {
				if (event.type == 1) {
					pendingKey = event.actionOrY;
				}

				if (event.actionOrY == 6) {
					for (int i = componentIndex; i < components.size() - 1; ++i) {
						component = (Widget) components.elementAt(i + 1);
						// A child taller than half the screen counts as only 40 px, so it can be
						// selected once its top part shows. With a 320 px screen, a 200 px child
						// counts as 40.
						int scrollHeight = component.getHeight();
						if (scrollHeight > MainCanvas.height / 2)
							scrollHeight = 40;

						if (component.isActionable()) {
							// On a press, the first actionable child below whose top stretch is
							// visible becomes selected, and the result is whether the whole child
							// is visible. On type 3, such a child makes the method return false.
							if (parent.hitTest(component.y, component.y + scrollHeight)
									&& event.type == 1) {
								if (pendingKey == event.actionOrY) {
									selectedIndex = i + 1;
									MainCanvas.resetTransition();
								}
								pendingKey = 0;
								return parent.hitTest(component.y, component.y + component.getHeight());
							}
							if (parent.hitTest(component.y, component.y + scrollHeight)
									&& event.type == 3)
								return false;
						}
					}
				} else if (event.actionOrY == 1) {
					for (int i = componentIndex; i > 0; --i) {
						component = (Widget) components.elementAt(i - 1);
						int previousHeight = component.getHeight();
						// This is the child's bottom edge, and the upward scan tests only that
						// single row for visibility.
						previousHeight = Math.max(component.y + previousHeight, component.y);
						if (component.isActionable()) {
							if (parent.hitTest(previousHeight, previousHeight) && event.type == 1) {
								if (pendingKey == event.actionOrY) {
									selectedIndex = i - 1;
									MainCanvas.resetTransition();
								}
								pendingKey = 0;
								return parent.hitTest(component.y, component.y + component.getHeight());
							}
							if (parent.hitTest(component.y, component.y) && event.type == 3)
								return false;
						}
					}
				}
			}
		}
		return eventHandled;
	}

	/**
	 * Replaces the child with the same index by that one. If the replaced child was selected
	 * and the new one is not actionable, the nearest actionable child before it is selected, or
	 * else the next one after it.
	 */
	public final boolean replaceChild(Widget that) {
		// Each child is first asked to replace within itself, so nested blocks are searched before
		// index matching at this level.
		synchronized (components) {
			for (int i = 0; i < components.size(); i++) {
				Widget component = (Widget) components.elementAt(i);
				if (component.replaceChild(that)) {
					return true;
				}

				if (component.index == that.index) {
					components.setElementAt(that, i);
					if (i == selectedIndex && !that.isActionable()) {
						// The backward search starts one before the replaced slot, or at the slot
						// itself when it is at index 0.
						int j = i;
						if (selectedIndex > 0)
							j = selectedIndex - 1;

						for (; j >= 0; j--) {
							Widget old = (Widget) components.elementAt(j);
							if (old.isActionable()) {
								selectedIndex = j;
								break;
							}
						}

						component = (Widget) components.elementAt(selectedIndex);
						if (!component.isActionable()) {
							for (int k = selectedIndex + 1; k < components.size(); k++) {
								component = (Widget) components.elementAt(k);
								if (component.isActionable()) {
									selectedIndex = k;
									break;
								}
							}

						}
					}
					that.parent = component.parent;
					return true;
				}
			}

			return false;
		}
	}

	public final void paint(Graphics graphics) {
		paintComponents(graphics, false);
	}

	public final void paintFocused(Graphics graphics) {
		paintComponents(graphics, true);
	}

	/**
	 * The background is drawn first and then the children. In focused mode, the selected child is
	 * drawn last with paintFocused, so it overlaps its siblings. Its hint appears only while no
	 * overlay is shown and transitionTime is between 0 and 3000 exclusive.
	 */
	private void paintComponents(Graphics graphics, boolean selectedOnly) {
		if (backgroundColor >= 0) {
			graphics.setColor(backgroundColor);
			graphics.fillRect(x, y, width, height);
		}

		Widget focusedComponent = null;
		synchronized (components) {
			for (int i = 0; i < components.size(); i++) {
				Widget component = (Widget) components.elementAt(i);
				if (!selectedOnly || selectedIndex < 0 || i != selectedIndex)
					component.paint(graphics);
				else
					focusedComponent = component;
			}

			if (focusedComponent != null) {
				focusedComponent.paintFocused(graphics);
				if (!MainCanvas.overlayVisible && MainCanvas.transitionTime > 0L && MainCanvas.transitionTime < 3000L) {
					focusedComponent.drawHint(graphics);
				}
			}
		}
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final boolean isActionable() {
		return focusable;
	}

	/**
	 * Without a parent, this is the screen width minus the width of the scroll-up image.
	 */
	public final int getContentWidth() {
		if (parent != null)
			return parent.getContentWidth();
		else
			return MainCanvas.width - MainCanvas.scrollUpImage.getWidth();
	}

	public final int getPreferredHeight() {
		if (parent != null)
			return parent.getPreferredHeight();
		else
			return 0;
	}

	/**
	 * The block has no viewport of its own, so visibility is always the parent's answer.
	 */
	public final boolean hitTest(int top, int bottom) {
		return parent.hitTest(top, bottom);
	}

	/**
	 * After a child changes height, the later siblings shift so that the gap below it is 3 px
	 * again. For example, a child at y 10 with height 30 and the next child at 35 gives a shift of
	 * 8, so the next child moves to 43. For the last child, the height is recomputed from its
	 * bottom.
	 */
	public final void updateScroll(Widget element) {
		int elementIndex = components.indexOf(element);
		int elementHeight = element.getHeight();
		if (elementIndex < components.size() - 1) {
			Widget nextElement = (Widget) components.elementAt(elementIndex + 1);
			int shift = element.y + elementHeight - nextElement.y + 3;
			for (int i = elementIndex + 1; i < components.size(); ++i) {
				Widget component = (Widget) components.elementAt(i);
				component.moveY(shift);
			}
			height = height + shift;
		} else {
			height = element.y + elementHeight - y;
		}
		parent.updateScroll(this);
	}

	/**
	 * The first direct child whose index equals the menu id becomes the owner. Containers met
	 * before it are searched recursively, and the scan here goes on even after a nested match.
	 */
	public final void jumpToAnchor(MenuItem menuItem) {
		synchronized (components) {
			for (int i = 0; i < components.size(); i++) {
				Widget component = (Widget) components.elementAt(i);
				if (component.index == menuItem.id) {
					menuItem.owner = component;
					MainCanvas.animator.showMenu(menuItem);
					break;
				} else if (component instanceof Container) {
					((Container) component).jumpToAnchor(menuItem);
				}
			}
		}
	}

	public final boolean onTimer(long time) {
		boolean commandPerformed = false;
		for (int i = 0; i < components.size(); ++i) {
			Widget component = (Widget) components.elementAt(i);
			// The call comes before the OR, so every child is ticked even after one reports a
			// command.
			commandPerformed = component.onTimer(time) || commandPerformed;
		}

		return commandPerformed;
	}

	/**
	 * Picks the first actionable child; if there is none, the selection stays unchanged.
	 */
	public final void selectFirstVisible() {
		synchronized (components) {
			for (int i = 0; i < components.size(); i++) {
				Widget component = (Widget) components.elementAt(i);
				if (component.isActionable()) {
					selectedIndex = i;
					break;
				}
			}
		}
	}

	/**
	 * Picks the last actionable child; if there is none, the selection stays unchanged.
	 */
	public final void selectLastVisible() {
		synchronized (components) {
			for (int i = components.size() - 1; i >= 0; i--) {
				Widget component = (Widget) components.elementAt(i);
				if (component.isActionable()) {
					selectedIndex = i;
					break;
				}
			}
		}
	}

	public final void refresh() {
		parent.refresh();
	}

	/** A nested block has no close of its own: its parent closes. */
	public final void close() {
		parent.close();
	}

	/**
	 * Only the children are written, in list order; the block's own settings are not saved.
	 */
	public final void save(DataOutputStream dataOutput) throws IOException {
		for (int i = 0; i < components.size(); i++) {
			((Widget) components.elementAt(i)).save(dataOutput);
		}
	}

	/**
	 * Descends into nested containers to find the innermost selection; any exception, such as the
	 * index being -1, gives null.
	 */
	public final Widget getSelectedElement() {
		Widget component;
		try {
			component = (Widget) components.elementAt(selectedIndex);
			if (component instanceof Container)
				component = ((Container) component).getSelectedElement();
		} catch (Exception e) {
			component = null;
		}
		return component;
	}

}
