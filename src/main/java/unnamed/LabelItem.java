/*
 * A clickable text label that reads its look and action from a tagged stream and paints itself
 * with an underline, in inverted colors when focused. Both paint entry points share paintText,
 * which uses the wrapped lines when present and the single caption otherwise.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * Label ("String button") GUI element
 */
public final class LabelItem extends TextItem {
  /**
   * Text color while focused; the normal color then fills the background behind the text.
   */
  private int highlightColor;
  
  private boolean underlined = false;

  public LabelItem(final Container aContainer) {
    super(aContainer);
    this.highlightColor = Palette.color(57);
    this.color = Palette.color(56);
    this.font = MainCanvas.fontForStyle((byte) 0x40);
  }
  
  public LabelItem(final String labelText, final byte[] action) {
    this((byte) 0, labelText, (byte) 0x40, null,
        Palette.color(56), Palette.color(57), action);
  }
  
  /**
   * Creates instance of <code>LabelItem</code>
   * @param itemAlignment	alignment. Not implemented.
   * @param labelText text of the label
   * @param fontStyle style of the label text
   * @param dataType representation of the data. Not implemented.
   * @param labelColor color of the label's text
   * @param highlightColor color of label's text when activated
   * @param action action data
   */
  private LabelItem(final byte itemAlignment, String labelText, 
      final byte fontStyle, final String dataType, final int labelColor, 
      final int highlightColor, final byte[] action) {
    super((byte) 0, labelText, fontStyle, null, labelColor);
    
    this.highlightColor = highlightColor;
    this.data = action;

    // Bytes 1 and 2 of the action form a code, high byte first; a code from 10001 to 10099
    // replaces the label color with a fixed one. Example: bytes 0x27 and 0x20 give 39 * 256 + 32 =
    // 10016.
    short code;
    if (data != null && data.length > 2 && (code = 
        (short) ((data[1] << 8) + data[2])) > 10000 && code < 10100) {
      color = 0x848484;
    }    
  }

  public final boolean isActionable() {
    return true;
  }
  
  /**
   * Reads tag bytes until a 0 tag, each followed by its value; unknown tags go to skipParam. Any
   * exception ends parsing and keeps the values read so far, and caption is then set to empty if
   * none arrived, so it is non-null after load.
   */
  public final void load(DataInputStream dis) {
	  try {
	      byte param;
	      while ((param = dis.readByte()) != 0) {
	        switch (param) {
	        case 52:
	          color = dis.readInt();
	          break;
	        case 53:
	          highlightColor = dis.readInt();
	          break;
	        case 19:
	          font = MainCanvas.fontForStyle(dis.readByte());
	          break;
	        case 30:
	          // A highlighted label also gets a fixed text color, overwriting any color read
	          // before this tag.
	          highlighted = dis.readByte() > 0;
	          if (highlighted) {
	            color = 0xa1a2a2;
	          }
	          break;
	        case 66:
	          caption = dis.readUTF();
	          break;
	        case 86:
	          data = readBytes(dis);
	          break;
	        case 56:
	          // The indent is given in spaces and uses the font current at this point, so a later
	          // font tag does not change it; e.g. 3 with a 5-pixel space gives 15.
	          indentWidth = dis.readInt() * font.charWidth(' ');
	          break;
	        case 17:
	          selectable = (dis.readByte() & 1) != 0;
	          break;
	        case 28:
	          closesParent = dis.readByte() > 0;
	          break;
	        case 63:
	          index = dis.readInt();
	          break;
	        case 23:
	          this.underlined = dis.readByte() > 0;
	          break;
	        case 57:
	        	// The value is read only to keep the stream aligned, then discarded.
	        	dis.readInt();
	        	font.charWidth(' ');
	          break;
	        case 77:
	          hint = dis.readUTF();
	          break;
	        default:
	          skipParam(param, dis);
	        }
	      }
	    } catch (Exception ex) {
	      ex.printStackTrace();
	    }
	    if (caption == null) {
	      caption = "";
	    }
  }

  public final void paint(final Graphics g) {
    paintText(g, false);
  }

  public final void paintFocused(final Graphics g) {
    paintText(g, true);
  }


  /**
   * Draws the optional image at the item origin and shifts single-caption text right by its width
   * plus 2. Focused text is drawn in highlightColor on a bar of the normal color; the underline
   * appears when not focused, or always for underlined labels, which use Borders.drawBorderLine
   * instead of a plain line.
   */
  private void paintText(final Graphics g, final boolean highlight) {
    final int initialStrokeStyle = g.getStrokeStyle();
    int xDelta = 0;
    if (image != null) {
      g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
      xDelta = image.getWidth() + 2;
    }
    if (lines.size() != 0) {
      final Menu menu = MainCanvas.getCurrentScreen();
      for (int l = 0; l < lines.size(); l++) {
        final int currentLineY = ((Integer) lineTops.elementAt(l)).intValue();
        // Lines whose top, offset by the screen's totalSize, falls outside the screen height are
        // skipped.
        if ((currentLineY + menu.totalSize > 0) && (currentLineY + menu.totalSize < MainCanvas.height)) {
          final int currentLineX = ((Integer) lineLefts.elementAt(l)).intValue();
          final String currentLine = lines.elementAt(l).toString();
          if (!currentLine.equals("")) {
            final int currentLineWidth = 
                MainCanvas.textWidth(currentLine, font);
            // One less than the font height, so the underline sits on the line's last pixel row.
            final int currentLineHeight = font.getHeight() - 1;
            if (highlight) {
              g.setColor(this.color);
              g.fillRect(currentLineX, currentLineY + 1, currentLineWidth, currentLineHeight);
            }
            if (!highlight || this.underlined) {
              g.setColor(highlight? this.highlightColor : this.color);
              if (this.underlined) {
                Borders.drawBorderLine(g, currentLineX, currentLineY + currentLineHeight, currentLineX + currentLineWidth - 1, currentLineY + currentLineHeight, 3);
              } else {
                g.drawLine(currentLineX, currentLineY + currentLineHeight, currentLineX + currentLineWidth - 1, currentLineY + currentLineHeight);
              }
            }
            MainCanvas.drawRichText(g, currentLineX, currentLineY, currentLine, font, (highlight ? this.highlightColor : this.color));
          }
        }
      }
    } else {
      if (highlight) {
        g.setColor(this.color);
        g.fillRect(x + xDelta, y, MainCanvas.textWidth(caption, font), font.getHeight() - 1);
      }
      MainCanvas.drawRichText(g, x + xDelta, y, caption, font, highlight ? highlightColor : color);
      if (!highlight || this.underlined) {
        g.setColor(highlight ? highlightColor : color);
        if (this.underlined) {
          Borders.drawBorderLine(g, x + xDelta, y + font.getHeight() - 1, x + MainCanvas.textWidth(caption, font) + xDelta - 1, y + font.getHeight() - 1, 3);
        } else {
          g.drawLine(x + xDelta, y + font.getHeight() - 1, x + MainCanvas.textWidth(caption, font) + xDelta - 1, y + font.getHeight() - 1);
        }
      }
    }
    // Restores the stroke style, which drawBorderLine may change.
    g.setStrokeStyle(initialStrokeStyle);
  }
}
