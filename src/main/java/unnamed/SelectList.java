/*
 * A scrollable single-choice list widget holding parallel vectors of labels and integer values,
 * plus filtered copies of both. addOption appends to all four vectors, setFilter only stores the
 * text, and setBounds rebuilds the filtered copies, sizes the widget and sets the scroll arrows.
 * handleEvent moves selected by pointer or key, clampScroll keeps the selected row in view through
 * scrollOffset, and drawList paints rows shifted by that offset. The getters read the filtered
 * vectors at selected.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

public final class SelectList extends Widget
{
	/**
	 * All options in insertion order; filteredLabels and filteredValues hold the matching subset
	 * at the same indices.
	 */
	private final Vector labels;
	private final Vector filteredLabels;
	private final Vector values;
	private final Vector filteredValues;
	private int contentHeight;
	private String filter;
	private int selected;
	/**
	 * Bit 1 permits the down arrow and bit 2 the up arrow; setBounds sets 3 or 0.
	 */
	private int scrollFlags;
	/**
	 * Zero or negative pixel shift applied to the rows when drawing and hit-testing.
	 */
	private int scrollOffset;
	private int rowHeight;
	/**
	 * Height of the arrow bars at top and bottom: 8 px when scrolling, else 0.
	 */
	private int topPad;
	/**
	 * Offset of the bottom bar from the widget top.
	 */
	private int viewBottom;

	public final void load(DataInputStream dis)
	{
	}

	public SelectList()
	{
		labels = new Vector();
		filteredLabels = new Vector();
		values = new Vector();
		filteredValues = new Vector();
		contentHeight = 0;
		filter = null;
		// -1 means no selection, which handleEvent's key path treats specially.
		selected = -1;
		scrollFlags = 0;
		scrollOffset = 0;
		rowHeight = 0;
	}

	public final void addOption(int value, String label)
	{
		// One Integer is shared by both value vectors.
		Integer boxVal = new Integer(value);
		labels.addElement(label);
		values.addElement(boxVal);
		filteredLabels.addElement(label);
		filteredValues.addElement(boxVal);
	}

	public final void setFilter(String filterStr)
	{
		// An empty string counts as no filter.
		if (filterStr == null || filterStr.length() <= 0)
		{
			filter = null;
		}
		else
		{
			filter = filterStr;
		}
	}

	public final void setDefaultHeight(int width)
	{
		// Fixed 60 px height; width is not used.
		height = 60;
	}

	/**
	 * Rebuilds the filtered lists by substring match, so a new filter takes effect only here, and
	 * moves a selection past them to their last row. A height of 0 means fit to the content.
	 * Taller content switches on both arrows with 8 px bars, and shorter content shrinks the
	 * widget.
	 */
	public final void setBounds(int x, int y, int width, int right)
	{
		this.x = x;
		this.y = y;
		super.setBounds(x, y, width, right);
		this.width = right - x;
		if (selected < 0)
		{
			selected = 0;
		}

		scrollOffset = 0;
		// Font height 12 gives rows of 15 px.
		rowHeight = MainCanvas.currentFontHeight() + MainCanvas.currentFontHeight() / 4;
		if (filter != null)
		{
			filteredLabels.setSize(0);
			filteredValues.setSize(0);

			for (int i = 0; i < labels.size(); ++i)
			{
				if (labels.elementAt(i).toString().indexOf(filter) >= 0)
				{
					filteredLabels.addElement(labels.elementAt(i));
					filteredValues.addElement(values.elementAt(i));
				}
			}
		}
		else
		{
			filteredLabels.setSize(0);
			filteredValues.setSize(0);

			for (int i = 0; i < labels.size(); ++i)
			{
				filteredLabels.addElement(labels.elementAt(i));
				filteredValues.addElement(values.elementAt(i));
			}
		}

		if (selected >= filteredLabels.size())
		{
			// With 5 rows and selected 7, selected becomes 4; an empty list gives 0.
			selected = Math.max(filteredLabels.size() - 1, 0);
		}

		contentHeight = rowHeight * filteredLabels.size();
		if (this.height == 0)
		{
			this.height = contentHeight;
		}

		// With height 60, 15 px rows and 6 rows, contentHeight 90 sets both arrows, topPad 8 and
		// viewBottom 52; equal heights leave scrollFlags unchanged.
		if (contentHeight > this.height)
		{
			scrollFlags = 3;
		}
		else if (contentHeight < this.height)
		{
			this.height = contentHeight;
			scrollFlags = 0;
		}

		topPad = scrollFlags > 0 ? 8 : 0;
		viewBottom = this.height - topPad;
	}

	public final boolean handleEvent(InputEvent row)
	{
		boolean actionPerformed = false;
		int previousSelected = selected;
		int index;

		// types 7 to 9 are pointer events, and actionOrY is the pointer y.
		if (row.type >= 7 && row.type <= 9)
		{
			int index_diff = row.actionOrY - y;
			// When arrows show, a press within 8 px of the top or bottom edge steps the selection
			// instead of picking a row.
			if (scrollFlags > 0 && row.type == 7 && index_diff < 8)
			{
				moveUp();
			}
			else if (scrollFlags > 0 && row.type == 7 && index_diff > height - 8)
			{
				moveDown();
			}
			else
			{
				// A press 40 px below the top with scrollOffset -15 and the 8 px bar gives (40 +
				// 15 - 8) / 15 = 3.
				index = (index_diff - scrollOffset - (scrollFlags > 0 ? 8 : 0)) / rowHeight;
				switch (row.type)
				{
					case 7:
						selected = index;
						clampScroll();
						actionPerformed = true;
						break;

					case 9:
						if (index == selected)
						{
							String msg = "Selected: " + labels.elementAt(selected);
							actionPerformed = true;
						}
						break;
				}
			}
		}
		else if (previousSelected < 0)
		{
			// With no selection, action 6 picks the first row and action 1 the last; the event
			// counts as handled only if a row is now selected.
			if (row.actionOrY == 6) // move down
			{
				selected = 0;
			}
			else if (row.actionOrY == 1) // move up
			{
				selected = filteredLabels.size() - 1;
			}

			actionPerformed = selected >= 0;
		}
		else if (row.type == 1 || row.type == 3 || row.type == 6)
		{
			// type 3 is consumed without moving.
			if (row.type == 3)
			{
				return true;
			}

			// Types 1 and 6 step down on action 6 and up on action 1; all remaining types are
			// consumed below.
			if (row.actionOrY == 6)
			{
				actionPerformed = moveDown();
			}
			else if (row.actionOrY == 1)
			{
				actionPerformed = moveUp();
			}
		}
		else
		{
			return true;
		}

		return actionPerformed;
	}

	/**
	 * Returns false at the first row, leaving selection and scroll unchanged.
	 */
	private boolean moveUp()
	{
		if (selected > 0)
		{
			--selected;
			clampScroll();
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns false at the last row, leaving selection and scroll unchanged.
	 */
	private boolean moveDown()
	{
		if (selected < filteredLabels.size() - 1)
		{
			++selected;
			clampScroll();
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Aligns the selected row's top with the view top if it is above, or its bottom with the view
	 * bottom if below. With 15 px rows, viewBottom 52, topPad 8 and selected 3, the bottom 60
	 * exceeds 44, so scrollOffset becomes -16.
	 */
	private void clampScroll()
	{
		if (rowHeight * selected + scrollOffset < 0)
		{
			scrollOffset = -rowHeight * selected;
		}
		else if (rowHeight * (selected + 1) + scrollOffset > viewBottom - topPad)
		{
			scrollOffset = -(rowHeight * (selected + 1)) + viewBottom - topPad;
		}
	}

	private void drawList(Graphics g, boolean paintSelection)
	{
		g.setColor(Palette.color(50));
		g.fillRect(x, y, width - 1, height - 1);
		g.setColor(Palette.color(12));
		g.fillRect(x, y, width - 1, topPad);
		g.fillRect(x, y + viewBottom, width - 1, topPad);

		// The down arrow shows while rows remain below the view, the up arrow while scrollOffset
		// is below 0.
		if ((scrollFlags & 1) > 0 && scrollOffset - viewBottom >= -contentHeight)
		{
			g.drawImage(arrowDown, x + width / 2, y + height - 2, 33);
		}

		if ((scrollFlags & 2) > 0 && scrollOffset < 0)
		{
			g.drawImage(arrowUp, x + width / 2, y + 2, 17);
		}

		// The clip is saved before narrowing it to the rows and restored after, so later drawing
		// is not cut.
		Borders.saveClip(g);
		g.setClip(x, y + topPad, width - 1, viewBottom - topPad);
		g.translate(x, topPad + scrollOffset);
		g.setFont(font);

		String text;

		// The translation shifts only by x and padding plus scroll, so each row adds y itself.
		for (int i = 0; i < filteredLabels.size(); ++i)
		{
			text = (String)filteredLabels.elementAt(i);
			if (paintSelection && selected == i)
			{
				g.setColor(14938107);
				g.fillRect(0, y + rowHeight * i, width, rowHeight);
			}

			g.setColor(Palette.color(77));
			g.drawString(text, 1, y + rowHeight * i, 20);
		}

		g.translate(-x, -topPad - scrollOffset);
		Borders.restoreClip(g);
		g.setColor(Palette.color(37));
		g.drawRect(x, y, width - 1, height - 1);
	}

	public final void paint(Graphics g)
	{
		drawList(g, false);
	}

	public final void paintFocused(Graphics g)
	{
		drawList(g, true);
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getHeight()
	{
		return height;
	}

	public final boolean isActionable()
	{
		return true;
	}

	public final String getLabel(int index)
	{
		return (String)filteredLabels.elementAt(index);
	}

	public final int getSelectedIndex()
	{
		return selected;
	}

	public final String getSelectedLabel()
	{
		// Null when selected is past the filtered rows.
		return selected < filteredLabels.size() ? (String)filteredLabels.elementAt(selected) : null;
	}

	/**
	 * Needs selected inside the filtered range.
	 */
	public final int getSelectedValue()
	{
		Integer intVal;
		return (intVal = (Integer)filteredValues.elementAt(selected)).intValue();
	}

	public final int getCount()
	{
		return filteredLabels.size();
	}

	/**
	 * Matches against the unfiltered values and stores that index in selected; false when no value
	 * matches.
	 */
	public final boolean selectByValue(int targetValue)
	{
		for (int i = 0; i < values.size(); ++i)
		{
			if (((Integer)values.elementAt(i)).intValue() == targetValue)
			{
				selected = i;
				return true;
			}
		}

		return false;
	}

	private static Image arrowDown;
	private static Image arrowUp;

	/**
	 * Both arrows load once per class; on any exception they stay unset.
	 */
	static
	{
		try
		{
			arrowDown = Belrivex.interfaceSkin.getImage("black_down.png");
			arrowUp = Belrivex.interfaceSkin.getImage("black_up.png");
		}
		catch (Exception ignored)
		{
		}
	}
}
