/*
 * Implements an option that either stands alone or belongs to a group. With no group, it toggles
 * and is painted as a square; in a group from GroupStore, selecting it clears the rest of the
 * group and it is painted as a circle. Its caption, selection, group and hint come from a stream
 * of tagged parameters. save writes back either its boolean state or, for the selected group
 * member, its index in the group.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

public final class RadioButton extends Widget {

  public boolean selected = false;
  private GroupStore group;
  private int size = 5;
  private byte groupId;

  public RadioButton(final String caption, boolean selected) {
    this((byte) 0, selected, caption, 6645093, (byte) -1);
  }

  private RadioButton(byte index, boolean selected, String caption,
      int color, byte actionId) {
    this.selectable = false;
    this.selected = selected;
    this.caption = caption;
    this.color = 6645093;
    this.group = null;
    // The box side is half the font height, e.g. 8 pixels for a 16-pixel font.
    this.size = MainCanvas.currentFontHeight() >> 1;
  }

  public RadioButton(Container parent) {
    super(parent);
    size = MainCanvas.currentFontHeight() >> 1;
  }

  public final int getWidth() {
    return size + MainCanvas.textWidth(caption, font)
        + MainCanvas.spaceWidth;
  }

  public final int getHeight() {
    return Math.max(size, font.getHeight());
  }

  public final boolean isActionable() {
    return true;
  }

  public final void save(DataOutputStream stream) throws IOException {
    // Grouped members write nothing unless selected, so a group contributes only its selected
    // member's index.
    if (group == null) {
      stream.writeBoolean(selected);
    }
    else {
      if (selected) {
        byte index = group.indexOf(this);
        StringBuffer buf = new StringBuffer();
        buf.append("INDEX OF RADIOBUTTON: ").append(index).toString();
        stream.writeByte(index);
      }
    }
  }

  public final void activate() {
    // Activating the selected member of a group leaves it selected instead of toggling it off.
    if (group != null) {
      if (selected) {
        return;
      }
      group.clearSelection();
      selected = true;
      return;
    }
    selected = !selected;
  }

  public final void load(DataInputStream stream) {
    try {
      byte currParamByte;
      // A zero byte ends the list, and each code's upper nibble gives its type, e.g. 20 is 0x14 so
      // one byte is read.
      while ((currParamByte = stream.readByte()) != 0) {
        switch (currParamByte) {
          case 66:
            {
              caption = stream.readUTF();
            }
            break;
          case 17:
            {
              selectable = ((stream.readByte() & 1) != 0);
            }
            break;
          case 19:
            {
              selected = stream.readByte() > 0 ? true : false;
            }
            break;
          case 20:
            {
              groupId = stream.readByte();
              // A negative id leaves the button ungrouped; otherwise it joins the group that
              // GroupStore returns for that id.
              if (groupId >= 0) {
                StringBuffer buf = new StringBuffer();
                buf.append("groupId: ").append(groupId).toString();
                group = GroupStore.get(groupId);
                group.add(this);
              }
              else {
                group = null;
              }
            }
            break;
          case 77:
            {
              hint = stream.readUTF();
            }
            break;
          case 63:
            {
              index = stream.readInt();
            }
            break;
          default:
            {
              Widget.skipParam(currParamByte, stream);
            }
        }
      }
      size = MainCanvas.currentFontHeight() >> 1;
    } catch (Exception x) {
      x.printStackTrace();
    }
  }

  public final void paint(Graphics g) {
    drawButton(g, false);
  }

  public final void paintFocused(Graphics g) {
    drawButton(g, true);
  }

  private void drawButton(Graphics g, boolean focused) {
    // Centres the box on the text line: font height 16 and size 8 give an offset of 4.
    int offset = (MainCanvas.fontHeight(font) - size) >> 1;
    if (selected) {
      g.setColor(Palette.color(62));
      if (group != null) {
        g.fillArc(x, y + offset, size, size, 0, 360);
      } else {
        g.fillRect(x, y + offset, size, size);
      }
    } else {
      g.setColor(focused
          ? Palette.color(59)
          : Palette.color(58));
      if (group != null) {
        g.fillArc(x, y + offset, size, size, 0, 360);
      } else {
        g.fillRect(x, y + offset, size, size);
      }
    }
    int frameColor = focused
        ? Palette.color(61)
        : Palette.color(60);
    if (selected && focused) {
      frameColor = Palette.color(76);
    }
    g.setColor(frameColor);
    // The outline is one pixel smaller than the fill because drawArc and drawRect span width + 1
    // pixels, so both cover size pixels.
    if (group != null) {
      g.drawArc(x, y + offset, size - 1, size - 1, 0, 360);
    } else {
      g.drawRect(x, y + offset, size - 1, size - 1);
    }
    if (caption != null) {
      MainCanvas.drawClippedText(g, x + size + MainCanvas.spaceWidth, y,
          MainCanvas.width - size, caption, false,
          Palette.color(77));
    }
  }

  public final byte getGroupId() {
    return groupId;
  }
}
