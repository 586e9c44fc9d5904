/*
 * Shows pages of widgets and sends key, timer and soft-key input to the page on top. The mode
 * field picks how pages are held: 0 keeps one root page, 1 a flat history whose last entry is
 * current, and 2 a list of stacks where currentIndex picks the stack and its last page is current.
 * addItem fills these holders and currentItem reads them, and the navigation, painting and label
 * methods all act on currentItem's result. Up and down steps move the page's selectedIndex among
 * actionable widgets, or scroll it by setting scrollVelocity, and onTimer fires due page actions
 * and drives animation.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

public final class MenuScreen extends Menu
{
	/**
	 * In mode 2 each element is a Vector of pages; a locked page starts a new stack and any other
	 * page goes onto the stack at currentIndex.
	 */
	private Vector stacks;
	/**
	 * In mode 1 the page history; its last element is the current page and the right soft key pops
	 * it.
	 */
	private Vector flatItems;
	private Page rootItem;
	/**
	 * Selects which of rootItem, flatItems or stacks holds the pages; the constructor sets 0 and
	 * the switches handle 0, 1 and 2.
	 */
	private int mode;
	/**
	 * Index into stacks of the stack shown in mode 2; the header also labels the stacks at
	 * currentIndex - 1 and currentIndex + 1.
	 */
	private int currentIndex;
	/**
	 * Bytes sent to NetworkClient.onPacket when the root page has no elements and an event of type
	 * 3 with action 8 arrives.
	 */
	public byte[] payload;

	public MenuScreen(int width, Menu parent)
	{
		mode = 0;
		stacks = null;
		flatItems = null;
		payload = null;
		this.parent = parent;
		// Registers with MainCanvas; exitScreen removes the listener again.
		MainCanvas.addListener(this);
	}

	public final void addItem(Page item)
	{
		switch (mode)
		{
			case 0:
				rootItem = item;
				// Mode 0 clears the other holders so the root page is the only one.
				stacks = null;
				flatItems = null;
				break;

			case 1:
				// Needs flatItems to be non-null, and the constructor leaves it null.
				flatItems.addElement(item);
				break;

			case 2:
				Vector stack;
				// Unlocked pages need currentIndex to point at an existing stack, so the first
				// page added in mode 2 must be locked.
				if (item.locked)
				{
					stack = new Vector();
					stack.addElement(item);
					stacks.addElement(stack);
				}
				else
				{
					stack = (Vector)stacks.elementAt(currentIndex);
					stack.addElement(item);
				}
				break;
		}
	}

	/**
	 * An open selection handler gets the event first. A root page with no elements reacts only to
	 * type 3 with action 8 by sending payload. Otherwise soft keys go to Menu's handling and all
	 * other keys to rootItem.handleInput, which reads rootItem and not currentItem.
	 */
	public final boolean handleEvent(InputEvent event)
	{
		if (hasSelection())
		{
			return activeTitle.handleEvent(event);
		}
		else if (rootItem.elements.size() == 0)
		{
			if (event.type == 3 && event.actionOrY == 8)
			{
				NetworkClient.onPacket(payload);
				return true;
			}
			else
			{
				return super.handleEvent(event);
			}
		}
		else
		{
			if (event.keyOrX == Keys.leftSoftKey || event.keyOrX == Keys.rightSoftKey)
			{
				return super.handleEvent(event);
			}
			else
			{
				return rootItem.handleInput(event);
			}
		}
	}

	/**
	 * Steps down. With the selection in view it takes the next actionable widget after it,
	 * otherwise the first actionable one overlapping the view. That widget is selected when its
	 * top is above the view bottom and, if it sticks out below, the page scrolls by its height.
	 * Otherwise the page scrolls 40 px when the content is taller than the view, scrollY is kept
	 * inside the content and selectNext tries again.
	 */
	public final void onActionCode6()
	{
		Page item;
		if ((item = currentItem()) != null)
		{
			int viewHeight = computeViewHeight();

			int next;
			if (isCurrentVisible())
			{
				next = findNextVisible();
			}
			else
			{
				next = findFirstOverlap(item.scrollY, viewHeight);
			}

			synchronized (item.elements)
			{
				// With scrollY 100 and viewHeight 200, a widget at y 250 is selected, while one at
				// y 300 is not and the page scrolls instead.
				if (next != -1 && ((Widget)item.elements.elementAt(next)).y < item.scrollY + viewHeight)
				{
					Widget element = (Widget)item.elements.elementAt(next);
					item.selectedIndex = next;
					if (element.y + element.getHeight() > item.scrollY + viewHeight)
					{
						int viewHeight2 = computeViewHeight();
						if (element.y + element.getHeight() > item.scrollY + viewHeight2)
						{
							item.scrollVelocity = element.getHeight();
						}
					}
				}
				else
				{
					if (viewHeight < item.contentHeight)
					{
						item.scrollVelocity = 40;
					}

					// Keeps the view inside the content. For example, contentHeight 300,
					// viewHeight 200 and scrollY 150 become scrollY 100.
					if (item.scrollY + viewHeight > item.contentHeight && viewHeight < item.contentHeight)
					{
						item.scrollY = item.contentHeight - viewHeight;
					}

					selectNext();
				}
			}
		}
	}

	/**
	 * Steps up, mirroring onActionCode1's counterpart: it takes the previous actionable widget, or
	 * the last one overlapping the view. The widget is selected when its bottom reaches scrollY,
	 * and scrolled into view if its top is cut off; otherwise the page scrolls up 40 px while
	 * scrollY is above 0.
	 */
	public final void onActionCode1()
	{
		Page item;
		if ((item = currentItem()) != null)
		{
			int viewHeight = computeViewHeight();

			int prev;
			if (isCurrentVisible())
			{
				prev = findPrevVisible();
			}
			else
			{
				prev = findLastOverlap(item.scrollY, viewHeight);
			}

			synchronized (item.elements)
			{
				// With scrollY 100, a widget at y 80 with height 20 ends at 100, which counts, so
				// it is selected and scrolled by -23.
				if (prev != -1 && (((Widget)item.elements.elementAt(prev)).y +
						   ((Widget)item.elements.elementAt(prev)).getHeight() >= item.scrollY))
				{
					item.selectedIndex = prev;
					item.selectedIndex = prev;

					if (((Widget)item.elements.elementAt(prev)).y < item.scrollY)
					{
						// Scrolls so the widget's top lands 3 px below the view top. For example,
						// y 90 and scrollY 100 give -13, and the target 87 leaves the widget 3 px
						// down.
						item.scrollVelocity = (((Widget)item.elements.elementAt(prev)).y - item.scrollY - 3);
					}
				}
				else if (item.scrollY > 0)
				{
					item.scrollVelocity = -40;
					if (item.scrollY <= 0)
					{
						item.scrollY = 0;
					}
				}
			}
		}
	}

	/**
	 * Selects the next actionable widget when nothing is selected yet, or when that widget's
	 * bottom fits inside the view.
	 */
	private void selectNext()
	{
		Page item = currentItem();
		int viewHeight = computeViewHeight();
		int next = findNextVisible();

		synchronized (item.elements)
		{
			if (next != -1)
			{
				if (item.selectedIndex == -1 ||
				    ((Widget)item.elements.elementAt(next)).y +
				     ((Widget)item.elements.elementAt(next)).getHeight() <= item.scrollY + viewHeight)
				{
					item.selectedIndex = next;
				}
			}
		}
	}

	/**
	 * True when the selected widget overlaps [scrollY, scrollY + viewHeight). This needs a current
	 * page.
	 */
	private boolean isCurrentVisible()
	{
		boolean visible;
		Page item;
		synchronized ((item = currentItem()).elements)
		{
			visible = item.selectedIndex >= 0 && ((Widget)item.elements.elementAt(item.selectedIndex)).y +
			           ((Widget)item.elements.elementAt(item.selectedIndex)).getHeight() > item.scrollY &&
			          ((Widget)item.elements.elementAt(item.selectedIndex)).y < item.scrollY + computeViewHeight();
		}

		return visible;
	}

	/**
	 * Linear scan from selectedIndex + 1 for the first non-null actionable widget, giving -1 when
	 * there is none. With no selection (-1) the scan starts at 0. The found flag plus continue
	 * ends the loop on the next pass with index left on the match.
	 */
	private int findNextVisible()
	{
		Page item;

		if ((item = currentItem()) != null)
		{
			if (item.elements.size() > 0)
			{
				boolean found = false;
				int index = item.selectedIndex + 1;

				synchronized (item.elements)
				{
					while (index < item.elements.size())
					{
						if (found)
						{
							break;
						}
						else
						{
							Widget widget;
							if ((widget = (Widget)item.elements.elementAt(index)) != null)
							{
								if (widget.isActionable())
								{
									found = true;
									continue;
								}
							}

							++index;
						}
					}
				}

				if (found)
				{
					return index;
				}
			}
		}

		return -1;
	}

	/**
	 * Same scan from index 0, but only widgets overlapping [y, y + height) count; with y 100 and
	 * height 200, a widget at 290 with height 20 overlaps and one at 300 does not.
	 */
	private int findFirstOverlap(int y, int height)
	{
		Page item;

		if ((item = currentItem()) != null)
		{
			if (item.elements.size() > 0)
			{
				boolean found = false;
				int index = 0;

				synchronized (item.elements)
				{
					while (index < item.elements.size())
					{
						if (found)
						{
							break;
						}
						else
						{
							Widget widget;
							if ((widget = (Widget)item.elements.elementAt(index)).y +
								 widget.getHeight() > y &&
							    widget.y < y + height)
							{
								if (widget.isActionable())
								{
									found = true;
									continue;
								}
							}

							++index;
						}
					}
				}

				if (found)
				{
					return index;
				}
			}
		}

		return -1;
	}

	/**
	 * Scans backwards from selectedIndex - 1; with no selection the start is -2, so it returns -1
	 * at once.
	 */
	private int findPrevVisible()
	{
		Page item;

		if ((item = currentItem()) != null)
		{
			if (item.elements.size() > 0)
			{
				boolean found = false;
				int index = item.selectedIndex - 1;

				synchronized (item.elements)
				{
					while (index >= 0)
					{
						if (found)
						{
							break;
						}
						else
						{
							Widget widget;
							if ((widget = (Widget)item.elements.elementAt(index)) != null)
							{
								if (widget.isActionable())
								{
									found = true;
									continue;
								}
							}

							--index;
						}
					}
				}

				if (found)
				{
					return index;
				}
			}
		}

		return -1;
	}

	/**
	 * Scans from the end backwards for the last actionable widget overlapping [y, y + height).
	 */
	private int findLastOverlap(int y, int height)
	{
		Page item;

		if ((item = currentItem()) != null)
		{
			if (item.elements.size() > 0)
			{
				boolean found = false;
				int index;

				synchronized (item.elements)
				{
					// The start index is read inside the lock so it matches the vector being
					// scanned.
					index = item.elements.size() - 1;
					while (index >= 0)
					{
						if (found)
						{
							break;
						}
						else
						{
							Widget widget;
							if ((widget = (Widget)item.elements.elementAt(index)).y + widget.getHeight() > y &&
							         widget.y < y + height)
							{
								if (widget.isActionable())
								{
									found = true;
									continue;
								}
							}

							--index;
						}
					}
				}

				if (found)
				{
					return index;
				}
			}
		}

		return -1;
	}

	/// Returns the current Page instance, depending on the mode
	public final Page currentItem()
	{
		Page page = null;
		Vector stack;

		// Gives null when the mode 1 history or the chosen mode 2 stack is empty, or when mode
		// holds another value.
		switch (mode)
		{
			case 0:
				page = rootItem;
				break;

			case 1:
				if (flatItems.size() > 0)
				{
					page = (Page)flatItems.lastElement();
				}

				break;

			case 2:
				if (stacks.size() > 0 && (stack = (Vector)stacks.elementAt(currentIndex)) != null)
				{
					if (stack.size() > 0)
					{
						page = (Page)stack.lastElement();
					}
				}
		}

		return page;
	}

	// Fires the page's pending action once it is due, then animates the page
	private static boolean updateItem(Page item, long delta)
	{
		if (item.timerAction != null)
		{
			if (item.nextTick < System.currentTimeMillis())
			{
				byte[] payload = item.timerAction;
				// Moving nextTick to Long.MAX_VALUE before dispatch fires the action once, until
				// something sets nextTick again.
				item.nextTick = Long.MAX_VALUE;
				// A first byte of 0 opens the page through Navigator instead of sending the bytes.
				if (payload[0] == 0)
				{
					Navigator.openPage(item);
				}
				else
				{
					NetworkClient.onPacket(payload);
				}
			}
		}

		return item.animate(delta);
	}

	/**
	 * Ticks only the current page in modes 0 and 1, but the top page of every stack in mode 2; the
	 * result is true if any updateItem call returned true.
	 */
	public final boolean onTimer(long delta)
	{
		boolean result = false;

		switch (mode)
		{
			case 0:
				result = updateItem(rootItem, delta);
				break;

			case 1:
				Page item;
				if (flatItems.size() > 0)
				{
					result = updateItem(item = (Page)flatItems.lastElement(), delta);
				}
				break;

			case 2:
				if (stacks.size() > 0)
				{
					for (int i = 0; i < stacks.size(); ++i)
					{
						Vector stack;
						if ((stack = (Vector)stacks.elementAt(i)) != null && stack.size() > 0)
						{
							Page page;
							// updateItem is left of || so every stack is ticked, even after one
							// has returned true.
							result = updateItem(page = (Page)stack.lastElement(), delta) || result;
						}
					}
				}
		}

		return result;
	}

	/**
	 * Sets activeTitle, which handleEvent forwards to while a selection exists and onLeftSoftKey
	 * opens.
	 */
	public final void setHandler(MenuItem title)
	{
		activeTitle = title;
	}

	/**
	 * The first label literal wins when the page has a root menu or a handler is set; next comes
	 * the page's title, then the select literal when a selection exists.
	 */
	public final String getLeftLabel()
	{
		Page item = currentItem();
		if ((item != null && item.root != null) || activeTitle != null)
		{
			return "Меню";
		}
		else
		{
			if (item != null)
			{
				return item.title;
			}
			else if (hasSelection())
			{
				return "Выбрать";
			}
			else
			{
				return "Меню";
			}
		}
	}

	/**
	 * The page's fallbackText comes first; with no page, the cancel literal when cancelMode or a
	 * selection is active. A null result becomes the back literal.
	 */
	public final String getRightLabel()
	{
		String label = null;
		Page item = currentItem();

		if (item != null)
		{
			label = item.fallbackText;
		}
		else if (cancelMode || hasSelection())
		{
			label = "Отмена";
		}

		if (label == null)
		{
			label = "Назад";
		}

		return label;
	}

	/**
	 * The current page's name, or an empty string when there is no page.
	 */
	public final String getStatusText()
	{
		String status = "";
		Page parent;
		if ((parent = currentItem()) != null)
		{
			status = parent.name;
		}

		return status;
	}

	/**
	 * A page's leftAction takes priority; otherwise the handler menu opens at its maximum height
	 * with sound 4.
	 */
	public final void onLeftSoftKey()
	{
		Page page;
		if ((page = currentItem()) != null && page.leftAction != null)
		{
			playPayload(page.leftAction);
		}
		else if (activeTitle != null)
		{
			// A chat's menu is built again, so that its quote row takes the message selected now.
			Messenger messenger = Messenger.getCurrent();
			Contact contact;
			if (messenger != null && messenger.currentChat == this && messenger.getRosterView() instanceof RosterScreen
					&& (contact = messenger.getSession().findContact(messenger.pendingMessage)) != null)
			{
				activeTitle = contact.buildMenu();
			}
			activeTitle.show(0, activeTitle.getMaxHeight());
			MainCanvas.playSound(4);
		}
	}

	/**
	 * A page's rightAction is sent first. Otherwise this acts as a back step: pop one page, and exit
	 * when only one is left.
	 */
	public final void onRightSoftKey()
	{
		Page page;
		if ((page = currentItem()) != null && page.rightAction != null)
		{
			playPayload(page.rightAction);
		}
		else
		{
			switch (mode)
			{
				case 0:
					exitScreen();
					return;
				case 1:
					if (flatItems.size() > 1)
					{
						flatItems.removeElementAt(flatItems.size() - 1);
					}
					else
					{
						exitScreen();
					}

					return;
				case 2:
					// One stack with 2 pages pops to 1 page; one stack with 1 page exits the
					// screen instead.
					if (stacks.size() > 1 || stacks.size() == 1 && ((Vector)stacks.firstElement()).size() > 1)
					{
						Vector stack;
						if ((stack = (Vector)stacks.elementAt(currentIndex)) != null)
						{
							if (stack.size() > 1)
							{
								stack.removeElementAt(stack.size() - 1);
							}
							else
							{
								// Removing an emptied stack shifts later stacks down; currentIndex
								// drops only when it is past the end, so with 3 stacks and
								// currentIndex 2 it becomes 1.
								stacks.removeElementAt(currentIndex);
							}

							if (currentIndex >= stacks.size())
							{
								--currentIndex;
							}

							return;
						}
					}
					else
					{
						exitScreen();
					}
			}
		}
	}

	/**
	 * Unregisters the listener, then shows the parent menu or, without one, the MainCanvas
	 * animator.
	 */
	private void exitScreen()
	{
		MainCanvas.removeListener(this);
		if (parent != null)
		{
			MainCanvas.setScreen(parent);
		}
		else
		{
			MainCanvas.showAnimator();
		}
	}

	public final void paint(Graphics graphics)
	{
		Page page;
		if ((page = currentItem()) != null)
		{
			graphics.setColor(page.background);
			graphics.fillRect(0, 0, MainCanvas.width, MainCanvas.height);

			setCompact(isCompact());

			int clipX, clipY, clipWidth, clipHeight;

			clipX = graphics.getClipX();
			clipY = graphics.getClipY();
			clipWidth = graphics.getClipWidth();
			clipHeight = graphics.getClipHeight();

			// Page coordinates map to screen coordinates. With scrollY 50 and softKeyHeight 20
			// this gives -30, so a widget at y 50 draws at screen row 20.
			int contentTop = -page.scrollY + softKeyHeight;
			totalSize = contentTop;
			// Widgets draw in page coordinates clipped to the band below the soft-key row,
			// viewHeight tall.
			graphics.setClip(0, softKeyHeight, MainCanvas.width, viewHeight);
			graphics.translate(0, contentTop);

			if (page.elements.size() > 0)
			{
				synchronized (page.elements)
				{
					for (int i = 0; i < page.elements.size(); ++i)
					{
						Widget widget;
						// Paint only widgets that overlap the visible area
						if ((((Widget)(widget = (Widget)page.elements.elementAt(i))).y < page.scrollY &&
						      widget.y + widget.getHeight() > page.scrollY) ||
						    (widget.y < page.scrollY + viewHeight &&
						     widget.y + widget.getHeight() > page.scrollY + viewHeight) ||
						    (widget.y >= page.scrollY &&
						     widget.y + widget.getHeight() <= page.scrollY + viewHeight))
						{
							if (i == page.selectedIndex)
							{
								widget.paintFocused(graphics);
							}
							else
							{
								widget.paint(graphics);
							}
						}
					}
				}
			}

			// Translation and clip are undone before the scrollbar and header, which draw in
			// screen coordinates.
			graphics.translate(0, -contentTop);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);

			paintScrollbar(graphics);

			int headerHeight = 0;

			// The stack header appears only in mode 2 with more than one stack.
			if (mode == 2)
			{
				if (stacks.size() > 1)
				{
					headerHeight = MainCanvas.headerImage.getHeight();
				}
			}

			if (headerHeight > 0)
			{
				// With getAvailableHeight 300 and a header 20 px tall, the strip starts at row
				// 281.
				int top = getAvailableHeight() - headerHeight + 1;
				graphics.drawImage(MainCanvas.headerImage, 0, top, 0);

				// Three slots show the previous, current and next stack names, with slot col
				// starting at x = (col + 1) * Messenger.lastIndex.
				for (int col = -1; col <= 1; ++col)
				{
					int message;

					if (col == 0)
					{
						message = Palette.color(69);
					}
					else
					{
						message = Palette.color(70);
					}

					int index = currentIndex + col;

					String label = null;
					switch (mode)
					{
						case 0:
						case 1:
							label = getStatusText();
							break;
						case 2:
							Vector stack;
							// Slots past either end of stacks get no label.
							if (stacks.size() > 0 && index >= 0 && index < stacks.size() &&
							    (stack = (Vector)stacks.elementAt(index)) != null && stack.size() > 0)
							{
								Page parent = (Page)stack.lastElement();
								label = parent.name;
							}
							break;

					}

					if (label != null)
					{
						// Labels wider than a slot start 1 px in and are cut to the slot width
						// minus 2; narrower ones are centred, so a 40 px label in a 60 px slot at
						// col 0 starts at x 70.
						if (MainCanvas.textWidth(label, MainCanvas.getCurrentFont()) > Messenger.lastIndex)
						{
							MainCanvas.drawClippedText(graphics, (col + 1) * Messenger.lastIndex + 1, top,
							                           Messenger.lastIndex - 2, label, false, message);
						}
						else
						{
							MainCanvas.drawClippedText(graphics, (col + 1) * Messenger.lastIndex + Messenger.lastIndex / 2 -
							               (MainCanvas.textWidth(label, MainCanvas.getCurrentFont()) / 2), top, Messenger.lastIndex, label, false, message);
						}
					}
				}
			}

			MainCanvas.drawTopBar(graphics, getStatusText());
			paintSoftKeys(graphics);
		}
	}

	public final int getItemCount()
	{
		return 0;
	}

	/**
	 * The current page's root menu, or null with no page.
	 */
	protected final MenuItem createTitle()
	{
		Page page = currentItem();

		if (page != null)
		{
			return page.root;
		}
		else
		{
			return null;
		}
	}

	protected final void setScrollPosition(int i)
	{
	}

	/**
	 * Sends only non-empty arrays whose first byte is zero or positive; a negative first byte is
	 * ignored.
	 */
	private void playPayload(byte[] data)
	{
		if (data != null && data.length != 0)
		{
			if (data[0] >= 0)
			{
				NetworkClient.onPacket(data);
			}
		}
	}
}
