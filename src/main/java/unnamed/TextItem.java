/*
 * Lays out and paints a caption, optionally preceded by an image, as a list of wrapped lines.
 * setBounds does the layout: it fills three parallel vectors with each line's text, left edge and
 * top, and sets width and height; painting, hit testing, getRight, getY and getContentHeight read
 * those vectors and fall back to the raw caption before any layout. Lines that begin below the
 * band given by the height argument restart at a separate left edge. load fills the fields from a
 * tagged binary stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

public class TextItem extends Widget
{
	/**
	 * Word mode wraps at token boundaries; MODE_NONE appends every character without wrapping.
	 */
	private int				wrapMode	= MODE_WORD;
	private int				cursor		= 0;
	/**
	 * lines, lineTops and lineLefts are parallel, so entry i of each describes the same line, and
	 * setBounds clears and refills all three together.
	 */
	protected final Vector	lines		= new Vector();
	protected final Vector	lineTops	= new Vector();
	protected final Vector	lineLefts	= new Vector();
	/**
	 * Pixels added to x in setBounds; load sets it as a count of space widths.
	 */
	protected int			indentWidth	= 0;
	private static int		MODE_NONE	= 0;
	private static int		MODE_WORD	= 1;

	public TextItem(Container parent)
	{
		this.parent = parent;
	}

	public TextItem(String caption)
	{
		this(caption, false);
	}

	public TextItem(String caption, boolean selectable)
	{
		// Bit 0 of the flag byte carries selectable, and the remaining arguments are fixed
		// defaults.
		this(selectable ? (byte) 1 : (byte) 0, caption, (byte) 0x40, null, 0x656565);
	}

	public TextItem(byte flags, String caption, byte style, String label, int color)
	{
		this.selectable = ((flags & 1) != 0);

		this.caption = caption;

		this.font = MainCanvas.fontForStyle(style);

		this.key = label;

		this.color = color;
	}

	public final int getWidth()
	{
		return this.width;
	}

	/**
	 * Distance from the item's top to the bottom of its last line, e.g. y = 10 and a last line at
	 * 34 with 12 px text give 36.
	 */
	public final int getHeight()
	{
		return getY() + getContentHeight() - this.y;
	}

	/**
	 * Before layout, this returns the caption's height, multiplied by minLines when minLines is above 1.
	 * After layout, it uses the last line's height times minLines or maxLines, and returns 0 when
	 * neither bound is reached.
	 */
	public final int measureRange(int minLines, int maxLines)
	{
		if (this.lines.size() > 0)
		{
			if (minLines >= this.lines.size())
			{
				return minLines * MainCanvas.textHeight((String) this.lines.lastElement(), this.font);
			}
			else if (maxLines < this.lines.size())
			{
				return maxLines * MainCanvas.textHeight((String) this.lines.lastElement(), this.font);
			}
			return 0;
		}

		int i = MainCanvas.textHeight(this.caption, this.font);
		if (minLines > 1)
		{
			return i * minLines;
		}
		return i;
	}

	public boolean isActionable()
	{
		return false;
	}

	public final void setBounds(int x, int y, int height, int right)
	{
		this.x = (x + this.indentWidth);
		this.y = y;

		this.width = right - this.x;
		// Clearing the vectors lets repeated layouts start from nothing.
		this.lines.setSize(0);
		this.lineLefts.setSize(0);
		this.lineTops.setSize(0);

		// Replacement happens before any measuring, so all widths are taken on the replaced text.
		this.caption = Smiles.replaceSmiles(this.caption);

		// left edge used for lines that start below the item's own height
		int wrapLeft = height > 0 ? 2 : this.x;

		int maxRight = this.x;

		// Inside a GridContainer the text is inset 4 px on each side, and the inset is given back
		// to x and width once layout ends.
		if ((this.parent instanceof GridContainer))
		{
			wrapLeft += 4;

			this.x += 4;

			right -= 4;
		}

		int imageWidth = 0;

		int lineHeight = height;

		// An image taller than the band raises the first line's height.
		if (this.image != null)
		{
			imageWidth += this.image.getWidth();
			if (this.image.getHeight() > height)
			{
				lineHeight = this.image.getHeight();
			}
		}

		int singleWidth;
		// The comparison is strict, so a caption exactly as wide as the space goes through the
		// wrapping path.
		if ((singleWidth = imageWidth + MainCanvas.textWidth(this.caption, this.font)) < right - this.x)
		{
			// the whole caption fits on one line
			lineHeight = Math.max(lineHeight, MainCanvas.textHeight(this.caption, this.font));

			this.height = lineHeight;

			this.width = singleWidth;

			if ((this.parent instanceof GridContainer))
			{
				this.width += 8;
				this.x -= 4;
			}

			this.lines.addElement(this.caption);
			this.lineLefts.addElement(new Integer(this.x));
			this.lineTops.addElement(new Integer(this.y));
			return;
		}
		int totalWidth = 0;
		int pos = 0;

		// Only the first line is offset by the image width; later lines start at x or wrapLeft.
		int lineLeft = this.image == null ? this.x : this.x + this.image.getWidth();

		int lineTop = y;

		StringBuffer lineBuffer = new StringBuffer();

		int wrapMargin = right - this.x;
		while (pos < this.caption.length())
		{
			char ch;
			switch (ch = this.caption.charAt(pos))
			{
				// A newline closes the current line even when its buffer is empty.
				case '\n':
				{
					totalWidth = 0;
					String lineStr = lineBuffer.toString();
					int strHeight = MainCanvas.textHeight(lineStr, this.font);
					lineHeight = Math.max(lineHeight, strHeight);
					this.lines.addElement(lineStr);
					this.lineLefts.addElement(new Integer(lineLeft));
					this.lineTops.addElement(new Integer(lineTop));
					lineBuffer = new StringBuffer("");
					// Once this line's bottom passes y + height, the next line starts at wrapLeft
					// and advances by the tallest height seen; otherwise it starts at x. Example:
					// y = 0, height = 20, lineTop = 12, strHeight = 12 gives 20 < 25, so wrapLeft
					// is used.
					if (y + height < lineTop + strHeight + 1)
					{
						lineLeft = wrapLeft;
						lineTop += lineHeight;
					}
					else
					{
						lineLeft = this.x;
						lineTop += strHeight;
					}
					wrapMargin = right - lineLeft;
					maxRight = Math.max(maxRight, lineLeft + wrapMargin);

					lineHeight = 0;

					pos++;
					continue;
				}
				// Carriage returns are dropped.
				case '\r':
					pos++;
					continue;
				default:
				{
					// A token starts at a visible character, a NUL, or a space at index 0; other
					// whitespace falls through to the per-character path below.
					if ((this.wrapMode == MODE_WORD) && ((ch > ' ') || (ch == 0) || ((pos == 0) && (ch == ' '))))
					{
						String word = takeToken(this.caption, pos);

						wrapMargin = right - lineLeft;
						int wordWidth;
						if ((wordWidth = MainCanvas.textWidth(word, this.font)) + totalWidth <= wrapMargin)
						{
							lineBuffer.append(word);
							totalWidth += wordWidth;
							pos += word.length();
							continue;
						}

						// Only a token that does not fit on an otherwise empty line is split; any
						// other token that does not fit closes the line and is tried again on the
						// next one.
						boolean wordTooLong = (totalWidth == 0) && (wordWidth > 0);

						String lineStr = lineBuffer.toString();

						int detHeight = MainCanvas.textHeight(lineStr, this.font);

						if (lineHeight < detHeight)
						{
							lineHeight = detHeight;
						}
						if (wordTooLong)
						{
							// a single word wider than the line is split where it no longer fits
							String part = word.substring(0, findBreak(word, wrapMargin, this.font));
							lineBuffer.append(part);
							totalWidth += MainCanvas.textWidth(part, this.font);
							pos += part.length();
							continue;
						}
						// An empty buffer is not stored, so a token that spills over leaves no
						// blank line.
						if (!lineStr.equals(""))
						{
							this.lines.addElement(lineStr);
							this.lineLefts.addElement(new Integer(lineLeft));
							this.lineTops.addElement(new Integer(lineTop));
							maxRight = Math.max(maxRight, lineLeft + totalWidth);
						}
						lineBuffer = new StringBuffer();
						if (y + height < lineTop + detHeight + 1)
						{
							lineLeft = wrapLeft;
							lineTop += lineHeight;
						}
						else
						{
							lineLeft = this.x;
							lineTop += detHeight;
						}
						wrapMargin = right - lineLeft;

						lineHeight = 0;
						totalWidth = 0;
						// pos is not advanced, so the same token is measured again against the new
						// line.
						continue;
					}
					// In word mode this path only sees whitespace; the totalWidth check keeps at
					// least one character on each line.
					if ((this.wrapMode != MODE_NONE) && (totalWidth + this.font.charWidth(ch) > wrapMargin) && (totalWidth != 0))
					{
						// Trailing whitespace is stripped from the stored text, while totalWidth
						// still counts it.
						String lineStr = Borders.stripTrailing(lineBuffer.toString(), "\n\r\t ");

						int strHeight = MainCanvas.textHeight(lineStr, this.font);
						lineHeight = Math.max(lineHeight, strHeight);
						this.lines.addElement(lineStr);
						this.lineLefts.addElement(new Integer(lineLeft));
						this.lineTops.addElement(new Integer(lineTop));
						maxRight = Math.max(maxRight, lineLeft + totalWidth);
						lineBuffer = new StringBuffer("");
						totalWidth = 0;

						if (y + height < lineTop + strHeight + 1)
						{
							lineLeft = wrapLeft;
							lineTop += lineHeight;
						}
						else
						{
							lineLeft = this.x;
							lineTop += strHeight;
						}
						wrapMargin = right - lineLeft;

						lineHeight = 0;
						// The overflowing character is not consumed and is appended on the new
						// line.
						continue;
					}
					lineBuffer.append(ch);
					totalWidth += this.font.charWidth(ch);
					pos++;
					continue;
				}
			}
		}
		// The remaining buffer always becomes the last line, so lines is never empty after layout.
		String lineStr = Borders.stripTrailing(lineBuffer.toString(), "\n\r\t ");

		lineHeight = Math.max(lineHeight, MainCanvas.textHeight(lineStr, this.font));

		this.lines.addElement(lineStr);
		this.lineLefts.addElement(new Integer(lineLeft));
		this.lineTops.addElement(new Integer(lineTop));

		int bottom = lineTop + lineHeight;

		// The width spans from x to the rightmost line end seen.
		this.width = (Math.max(maxRight, lineLeft + totalWidth) - this.x);
		// Example: y = 0, last lineTop = 24, lineHeight = 12. Then bottom = 36 and height = 36.
		this.height = (bottom - y);

		// Grid items get 4 px back on x and 8 px on width, a right gap under 10 px is absorbed
		// plus 4 px, and 8 px is added to height; e.g. right = 100 and x + width = 95 give w = 5,
		// so width grows by 9.
		if ((this.parent instanceof GridContainer))
		{
			this.x -= 4;
			this.width += 8;

			int w = right - (this.x + this.width);
			if ((w > 0) && (w < 10))
			{
				this.width += w + 4;
			}

			this.height += 8;
		}
	}

	/**
	 * Returns at least 1, so the caller always consumes a character. Example with 6 px characters
	 * and maxWidth = 20: the lengths 2 and 3 measure at most 20 and 4 does not, so it returns 3, an
	 * 18 px prefix.
	 */
	private static int findBreak(String word, int maxWidth, Font font)
	{
		int length = 1;

		while ((length < word.length()) && (MainCanvas.textWidth(word.substring(0, length + 1), font) <= maxWidth))
		{
			length++;
		}
		return length;
	}

	/**
	 * Before layout this is x plus caption and image widths; after layout it is the end of the
	 * last line.
	 */
	public final int getRight()
	{
		if (this.lines.size() == 0)
		{
			return this.x + MainCanvas.textWidth(this.caption, this.font) + (this.image == null ? 0 : this.image.getWidth());
		}
		return ((Integer) this.lineLefts.lastElement()).intValue() + MainCanvas.textWidth((String) this.lines.lastElement(), this.font);
	}

	public final int getY()
	{
		if (this.lines.size() == 0)
		{
			return this.y;
		}
		return ((Integer) this.lineTops.lastElement()).intValue();
	}

	public final int getContentHeight()
	{
		int h = MainCanvas.textHeight(this.lines.size() == 0 ? this.caption : (String) this.lines.lastElement(), this.font);

		if ((this.image != null) && (this.image.getHeight() > h))
		{
			h = this.image.getHeight();
		}
		return h;
	}

	/**
	 * Shifts every line top along with y, so a laid-out item moves without repeating layout.
	 */
	public final void moveY(int dy)
	{
		for (int i = 0; i < this.lineTops.size(); i++)
		{
			int top = ((Integer) this.lineTops.elementAt(i)).intValue();
			this.lineTops.setElementAt(new Integer(top + dy), i);
		}
		this.y += dy;
	}

	public String toString()
	{
		return super.toString() + ":" + this.caption;
	}

	public void paintFocused(Graphics g)
	{
		drawLines(g);
	}

	/**
	 * Reads tagged fields until a 0 byte. Unknown tags go to skipParam. Any exception is printed,
	 * fields read so far are kept, and a missing caption is defaulted to "" either way.
	 */
	public void load(DataInputStream stream)
	{
		try
		{
			byte key;

			while ((key = stream.readByte()) != 0)
			{
				switch (key)
				{
					case 66:
						this.caption = stream.readUTF();
						break;
					case 19:
						this.font = MainCanvas.fontForStyle(stream.readByte());
						break;
					case 52:
						this.color = stream.readInt();
						break;
					case 17:
						this.selectable = ((stream.readByte() & 0x1) != 0);
						break;
					case 63:
						this.index = stream.readInt();
						break;
					case 53:
						// The indent arrives as a count of spaces and is stored in pixels with the
						// current font, so a font tag earlier in the stream changes the result.
						this.indentWidth = (stream.readInt() * this.font.charWidth(' '));
						break;
					case 54:
						// The value is read only to keep the stream position aligned.
						stream.readInt();
						this.font.charWidth(' ');
						break;
					default:
						skipParam(key, stream);
				}

			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		if (this.caption == null)
		{
			this.caption = "";
		}
	}

	public void paint(Graphics g)
	{
		drawLines(g);
	}

	/**
	 * Draws the image top-left anchored, then each laid-out line, or the raw caption as rich text
	 * when there has been no layout.
	 */
	private void drawLines(Graphics g)
	{
		int defaultColor = this.color;
		if ((this.image != null) && (this.y > 0 - this.image.getHeight()))
		{
			g.drawImage(this.image, this.x, this.y, 20);
		}

		if (this.lines.size() != 0)
		{
			MainCanvas.currentFontHeight();
			Menu currentScreen = MainCanvas.getCurrentScreen();
			for (int i = 0; i < this.lines.size(); i++)
			{
				int lineY = ((Integer) this.lineTops.elementAt(i)).intValue();

				int left = ((Integer) this.lineLefts.elementAt(i)).intValue();
				if (this.lines.elementAt(i) == null)
					continue;
				// skip lines that are off screen
				if (((lineY + currentScreen.totalSize <= 0) || (lineY + currentScreen.totalSize >= MainCanvas.height)) && ((lineY >= MainCanvas.height) || (lineY <= -this.font.getHeight())))
					continue;
				String lineStr = this.lines.elementAt(i).toString();

				MainCanvas.drawWrappedText(g, left, lineY, lineStr, 0, lineStr.length(), this.font, defaultColor);
			}
			return;
		}
		MainCanvas.drawRichText(g, this.x + (this.image == null ? 0 : this.image.getWidth()), this.y, this.caption, this.font, defaultColor);
	}

	/**
	 * After layout a point hits only inside one line's own text box, so space beside short lines
	 * misses; before layout the whole item rectangle is used.
	 */
	public final boolean contains(int x, int y)
	{
		if (this.lines.size() != 0)
		{
			for (int i = 0; i < this.lines.size(); i++)
			{
				int startX = ((Integer) this.lineLefts.elementAt(i)).intValue();

				int startY = ((Integer) this.lineTops.elementAt(i)).intValue();

				String line = (String) this.lines.elementAt(i);

				if ((y < startY) || (y >= startY + MainCanvas.textHeight(line, this.font)))
					continue;
				if ((x < startX) || (x >= startX + MainCanvas.textWidth(line, this.font)))
					continue;
				return true;
			}
			return false;
		}
		if ((y < this.y) || (y >= this.y + getHeight()) || (x < this.x) || (x >= this.x + this.width))
		{
			return false;
		}

		return true;
	}

	/**
	 * Collects a run of characters above space, or starting with a space at index 0 of the text; a
	 * NUL ends the run and takes the following character with it. Example: "ab cd" read from 0
	 * gives "ab".
	 */
	private static String takeToken(String text, int pos)
	{
		StringBuffer item = new StringBuffer();
		char c = text.charAt(pos);
		while ((pos < text.length()) && ((c > ' ') || ((pos == 0) && (c == ' '))))
		{
			item.append(c);
			if (c != 0)
			{
				pos++;
			}
			else
			{
				pos++;
				item.append(text.charAt(pos));
				break;
			}
			if (pos >= text.length())
				continue;
			c = text.charAt(pos);
		}

		// a NUL character is kept together with the character that follows it
		if ((c == 0) && (item.length() == 0))
		{
			item.append(c);
			pos++;
			item.append(text.charAt(pos));
		}
		return item.toString();
	}
}
