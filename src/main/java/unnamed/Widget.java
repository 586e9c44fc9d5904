/*
 * Holds the state and behaviour shared by all widgets: position, size, caption, font, hint popup,
 * image key and the action bytes sent on activation. Subclasses fill these fields in load from a
 * stream of parameters, each a byte code followed by a value. The static readers here decode
 * values by type, or skip them, so an unknown code does not put the stream out of step. Input
 * reaches a widget through handleEvent; a centre key or a click inside the bounds leads to
 * activate, which passes the data bytes to NetworkClient and may close the parent container.
 * setImage delivers images, matched by the hash of key.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

public abstract class Widget implements ListEntry, ImageListener {

  public byte[] data = null;
  public Image image = null;
  public boolean visible = true;
  public String key = null;
  public int x = 0, y = 0;
  protected int width, height;
  public Container parent;
  public int index = -1;
  public String hint = null;
  private TextItem hintPopup = null;
  protected boolean closesParent = false;

  public boolean selectable = false;
  public boolean enabled = true;
  protected boolean highlighted = false;
  protected byte align = 2;

  // base style attributes
  public Font font = MainCanvas.getCurrentFont();
  public int color = 6645093;
  protected String caption = null;


  public Widget(Container parent) {
    this.parent = parent;
  }

  protected Widget() {
  }

  public final void updateFont() {
    // Keeps the face and style, but takes the size of the current global font.
    font = Font.getFont(font.getFace(), font.getStyle(),
        MainCanvas.getCurrentFont().getSize());
  }

  public abstract void load(DataInputStream stream);
  public abstract int getWidth();
  public abstract int getHeight();
  public abstract void paint(Graphics g);
  public abstract void paintFocused(Graphics g);

  public final void drawHint(Graphics g) {
    if (hint != null) {
      int popupX = x + (width >> 1);
      int popupY = y + height;

      // The popup's text and width are fixed the first time the hint is drawn, and the same popup
      // is reused afterwards.
      if (hintPopup == null) {
        hintPopup = new TextItem(hint);
        int maxPopupWidth = MainCanvas.width - 16;
        int popupInnerWidth = 0;

        // The wrap width is the screen width minus 16 when the text is wider than that, and half
        // the screen otherwise; e.g. on a 240-pixel screen, 224 or 120.
        if (MainCanvas.textWidth(hint, MainCanvas.getFont(false))
            > maxPopupWidth) {
          popupInnerWidth = maxPopupWidth;
        }
        else {
          popupInnerWidth = MainCanvas.width >> 1;
        }

        if (popupInnerWidth < MainCanvas.width >> 1) {
          popupInnerWidth = MainCanvas.width >> 1;
        }
        hintPopup.setBounds(0, 0, 0, popupInnerWidth);
      }

      int popupWidth = hintPopup.getWidth();
      int popupHeight = hintPopup.getHeight();

      // Moves the popup left when it would reach into the 16-pixel right margin, leaving 10 pixels
      // to the edge.
      if ((popupX + popupWidth) > (MainCanvas.width - 16)) {
        popupX = MainCanvas.width - popupWidth - 10;
      }

      g.setColor(Palette.color(50));
      g.fillRect(popupX - 4, popupY - 3, popupWidth + 6, popupHeight + 4);

      g.setColor(Palette.color(77));
      g.drawRect(popupX - 4, popupY - 3, popupWidth + 6, popupHeight + 4);

      // translate before paint and undo after done
      g.translate(popupX, popupY);
      hintPopup.paint(g);
      g.translate(-popupX, -popupY);

      // shadow
      g.setColor(0xBEBEBA);
      // The shadow runs along the bottom and right edges, one pixel outside the frame drawn above.
      g.drawLine(popupX - 2, popupY + popupHeight + 2, popupX + popupWidth + 3,
          popupY + popupHeight + 2);
      g.drawLine(popupX + popupWidth + 3, popupY - 1, popupX + popupWidth + 3,
          popupY + popupHeight + 2);
    }
  }

  public final boolean hasKey(int keyHashCode) {
    // Compares only hash codes, so two keys with the same hash both match.
    if (key != null && key.hashCode() == keyHashCode) {
      return true;
    }
    return false;
  }

  public void setImage(int keyHashCode, Image image, byte[] rawImageData) {
    if (hasKey(keyHashCode)) {
      this.image = image;
      // A matching image is always applied, but the raw bytes go into the image cache only while
      // the widget is visible.
      if (visible) {
        Belrivex.imageCache.storeBytes(
            key.hashCode(), rawImageData);
      }
    }
  }

  /**
   * Types 7, 8 and 9 pass keyOrX and actionOrY as pointer coordinates and return false. Type 3
   * activates on keyOrX 53 or actionOrY 8, and only that returns true.
   */
  public boolean handleEvent(InputEvent event) {
    switch (event.type) {
      case 7:
        onPress(event.keyOrX, event.actionOrY);
        break;
      case 8:
        onRelease(event.keyOrX, event.actionOrY);
        break;
      case 9:
        onClick(event.keyOrX, event.actionOrY);
        break;
      case 3:
        switch (event.keyOrX) {
          case 53:
            activate();
            return true;
        }
        // The action value is checked only when keyOrX is not 53.
        switch (event.actionOrY) {
          case 8:
            activate();
            return true;
        }
        break;
    }
    return false;
  }

  public abstract boolean isActionable();

  public boolean replaceChild(Widget replacement) {
    return false;
  }

  public void activate() {
    // Does nothing for widgets that are not actionable or have empty data; any exception from
    // sending or closing is swallowed, so failures stay silent.
    if (isActionable() && data != null && data.length > 0) {
      byte paramCode = data[0];

      try {
        // A first byte of 0 remembers the current tab for the answer, unless the widget is about to
        // close its parent.
        if (paramCode == 0 && !closesParent) {
          MainCanvas.animator.start();
        }

        NetworkClient.onPacket(data);

        if (closesParent) {
          parent.close();
        }
      } catch (Exception x) {
      }
    }
  }

  protected static Image readImage(DataInputStream stream)
      throws IOException {
    int imageSize = 0;
    if ((imageSize = stream.readInt()) > 0) {
      byte[] imageData = readSized(stream, imageSize);

      Image anImage = null;
      try {
        // A decode failure gives null, but the bytes have already been consumed, so the stream
        // stays in step.
        anImage = Image.createImage(imageData, 0, imageData.length);
      } catch (Exception px) {
      }
      return anImage;
    } else {
      return null;
    }
  }


  protected static String[] readStringArray(DataInputStream stream)
      throws IOException {
    // Reads a count and then that many modified UTF-8 strings; a count of 0 or less gives an empty
    // array.
    int count = stream.readInt();
    Vector items = new Vector();
    for (int i=0; i<count; i++) {
      items.addElement(stream.readUTF());
    }
    String[] array = new String[items.size()];
    items.copyInto(array);
    return array;
  }

  private static byte[] readSized(DataInputStream stream, int size)
      throws IOException {
    // Reads in chunks of at most 4096 bytes until size bytes have arrived, so 10000 bytes take at
    // least three reads; an early end of stream throws EOFException.
    byte[] buffer = new byte[Math.min(size, 4096)];
    ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
    int remaining = size;
    while (remaining > 0) {
      int n = stream.read(buffer, 0, Math.min(remaining, buffer.length));
      if (n < 0) {
        throw new EOFException();
      }
      out.write(buffer, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  public void save(DataOutputStream stream) throws IOException {}

  public String getCaption() {
    return caption;
  }

  public String toString() {
    return getCaption();
  }

  public String getTitle() {
    return null;
  }

  /**
   * Only the position is stored here. The step and right edge arguments are ignored.
   */
  public void setBounds(int x, int y, int step, int right) {
    this.y = y;
    this.x = x;
  }

  public int getRight() {
    return x + getWidth();
  }

  public int getY() {
    return y;
  }

  public void moveY(int deltaY) {
    y += deltaY;
  }

  public int getContentHeight() {
    return getHeight();
  }

  public void setCaption(String caption) {
    this.caption = caption;
  }

  public boolean contains(final int x, final int y) {
    // Bounds are half-open, so x 10 with width 20 covers 10 to 29.
    if (x >= this.x && x < (this.x + getWidth())
        && y >= this.y && y < (this.y + getHeight())) {
      return true;
    }
    return false;
  }

  public void onPress(int x, int y) {
  }

  public void onRelease(int x, int y) {
  }

  public void onClick(int x, int y) {
    if (contains(x, y)) {
      activate();
    }
  }

  /**
   * The upper nibble of the parameter byte gives the value's type, and the lower nibble is
   * ignored. For example, 0x25 & 0xF0 = 32, so a short is read and discarded. An unknown type or
   * a failed read is printed and thrown, so the caller stops reading a stream it is out of step
   * with.
   */
  protected static void skipParam(final byte currParamByte,
      DataInputStream stream) throws IOException {

    try {
      int conversionMask = 0xF0;

      new StringBuffer().append("dismissing param = ").append(currParamByte)
          .toString();
      // The upper nibble gives the type: 16 byte, 32 short, 48 int, 64 UTF string, 80
      // length-prefixed bytes, 96 string array, 112 length-prefixed image.
      switch (currParamByte & conversionMask) {
        case 16:
          stream.readByte();
          break;
        case 32:
          stream.readShort();
          break;
        case 48:
          stream.readInt();
          break;
        case 64:
          stream.readUTF();
          break;
        case 112:
          {
            Widget.readImage(stream);
          }
          break;
        case 80:
          {
            Widget.readBytes(stream);
          }
          break;
        case 96:
          {
            Widget.readStringArray(stream);
          }
          break;
        default:
          throw new IOException("ERROR - Unknown data type: " +
              (currParamByte & conversionMask));
      }
    } catch (IOException x) {
      x.printStackTrace();
      throw x;
    }
  }

  protected static byte[] readBytes(DataInputStream stream) {
    int size = 0;
    try {
      // A size of 0 or less, or any read failure, gives null; unlike skipParam, this method does
      // not rethrow errors, so a caller cannot tell a failed read from an empty value.
      if ((size = stream.readInt()) > 0) {
        return readSized(stream, size);
      }
    } catch (Exception x) {
    }
    return null;
  }

  public boolean onTimer(long time) {
    return false;
  }
}
