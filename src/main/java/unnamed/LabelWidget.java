/*
 * Defines a square tile widget that reads its size, caption, image key, hint and action data from
 * a stream of tagged parameters, then paints an icon, an optional image and a caption inside a
 * one-pixel border. load must run before painting, because painting uses the loaded size and
 * caption. The image is requested from the shared image cache by key, and setImage in the base
 * class may supply it later. The plain and focused paint paths share one drawing routine, so focus
 * does not change the tile's look.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

public final class LabelWidget extends Widget {

  public LabelWidget(Container parent) {
    super(parent);
    color = Palette.color(23);
    // Starts as a square whose side is the default grid item height; parameters 53 and 54 in load
    // may override either side.
    width = GridContainer.defaultItemHeight();
    height = GridContainer.defaultItemHeight();
  }

  public final boolean isActionable() {
    return true;
  }

  public final void load(DataInputStream stream) {
    try {
      byte currParamByte;
      // Each code's upper nibble matches the type read for it, e.g. 53 is 0x35 so an int and 84 is
      // 0x54 so a byte array, which lets skipParam pass over codes not listed here; a zero byte
      // ends the list.
      while ((currParamByte = stream.readByte()) != 0) {
        switch (currParamByte) {
          case 53:
            {
              width = stream.readInt();
            }
            break;
          case 54:
            {
              height = stream.readInt();
            }
            break;
          case 28:
            {
              closesParent = stream.readByte() > 0 ? true : false;
            }
            break;
          case 17:
            {
              selectable = ((stream.readByte() & 1) != 0);
            }
            break;
          case 66:
            {
              key = stream.readUTF();
              image = Belrivex.imageCache.load(key, this);
            }
            break;
          case 67:
            {
              caption = stream.readUTF();
            }
            break;
          case 84:
            {
              data = Widget.readBytes(stream);
            }
            break;
          case 77:
            {
              hint = stream.readUTF();
            }
            break;

          // Layout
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
      // Runs only when the list ends without an exception, so a widget that has a caption but no
      // hint shows its caption as the hint.
      if (hint == null) {
        hint = caption;
      }
    } catch (Exception x) {
      x.printStackTrace();
    }
  }

  public final void setBounds(int x, int y, int step, int right) {
    super.setBounds(x, y, step, right);
    this.x = x;
    this.y = y;
  }

  public final void setCaption(String caption) {
    super.setCaption(caption);
  }

  public final void paint(Graphics g) {
    drawLabel(g);
  }

  public final void paintFocused(Graphics g) {
    drawLabel(g);
  }

  private void drawLabel(Graphics g) {
    Borders.saveClip(g);
    // The border spans y to y + height inclusive, so the clip is one pixel taller than height to
    // keep the bottom edge; the saved clip is restored at the end so later painting is not
    // clipped.
    g.clipRect(x, y, width, height + 1);

    int centerX = x + (width >> 1);
    int centerY = y + (height >> 1);

    if (image == null) {
      g.drawImage(MainCanvas.aboutIcon, centerX, centerY + 1,
          Graphics.HCENTER | Graphics.VCENTER);
    } else {
      g.drawImage(MainCanvas.aboutIcon, centerX, centerY + 1,
          Graphics.HCENTER | Graphics.VCENTER);
      if (caption == null) {
        // draw image alone
        g.drawImage(image, centerX, centerY - 1,
            Graphics.HCENTER | Graphics.VCENTER);
      }
      else {
        // draw image at the top, leaving room for the caption
        g.drawImage(image, centerX,
            y + 2,
            Graphics.TOP | Graphics.HCENTER);
      }
    }

    // draw border
    g.setColor(12500670);
    g.drawRect(x, y, width - 1, height);

    if (caption != null) {
      int captionWidth = MainCanvas.textWidth(caption, font);
      // A too-wide caption is clipped with 3 pixels of padding on each side; otherwise it is
      // centred, e.g. width 60 and caption width 40 give captionX 10. In both cases the text sits
      // just above the bottom border.
      if (captionWidth > width) {
        MainCanvas.drawClippedText(g, x + 3,
            y + height - 1 - MainCanvas.textHeight(caption, font),
            width - 6, caption, false, color);
      }
      else {
        int captionX = (width - captionWidth) >> 1;
        MainCanvas.drawText(g, x + captionX,
            y + height - 1 - MainCanvas.textHeight(caption, font),
            caption);
      }
    }
    Borders.restoreClip(g);
  }

  public final int getWidth() {
    return width - 1;
  }

  public final int getHeight() {
    return height;
  }
}
