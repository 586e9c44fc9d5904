/*
 * Draws a two-line list entry, with a bold title and a scrolling caption beside an optional icon,
 * over a gradient and inside a border. Its fields come from the four-argument constructor or from
 * load, which reads tagged parameters from a stream until it meets a zero tag. setBounds fixes the
 * height to two font lines plus a quarter line. paint and paintFocused both go through paintItem,
 * which keeps a frame counter so the caption scrolls while the item stays focused.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

public final class ListItem extends Widget {
   private String title;
   /**
    * Caption scroll position; it grows on each focused paint and drops to 0 on any unfocused
    * paint, so the caption starts over when focus returns.
    */
   private int frameCount = 0;

   /**
    * highlighted is changed here only by the data code check below; the image always starts as the
    * plain button image.
    */
   public ListItem(String title, String caption, String extra, byte[] data) {
      this.key = null;
      this.title = title;
      this.caption = caption;
      this.data = data;
      this.image = MainCanvas.buttonImage;
      short code;
      // items whose data starts with a code in 10001..10099 are never highlighted
      if (data != null && data.length > 2 && (code = (short)((data[1] << 8) + data[2])) > 10000 && code < 10100) {
         this.highlighted = false;
      }

   }

   /**
    * Sets only the parent; every other field keeps its default until load or setBounds fills it.
    */
   public ListItem(Container parent) {
      this.parent = parent;
   }

   public final int getWidth() {
      return this.width;
   }

   public final int getHeight() {
      return this.height;
   }

   /**
    * Returns enabled, which load sets from tag 22.
    */
   public final boolean isActionable() {
      return this.enabled;
   }

   /**
    * The fourth argument is the right edge, and width is right minus left; height ignores span, so
    * a 16-pixel font gives 32 + 16/4 = 36.
    */
   public final void setBounds(int left, int top, int span, int right) {
      super.setBounds(left, top, span, right);
      this.width = right - left;
      this.height = (MainCanvas.currentFontHeight() << 1) + MainCanvas.currentFontHeight() / 4;
      this.x = left;
      this.y = top;
   }

   public final void load(DataInputStream stream) {
      try {
         byte tag;
         // Each tag is followed by its value; a zero tag ends the list, and tags not handled here
         // go to skipParam so that the stream stays in step.
         while((tag = stream.readByte()) != 0) {
            switch(tag) {
            case 17:
               this.selectable = (stream.readByte() & 1) != 0;
               break;
            case 22:
               this.enabled = stream.readByte() > 0;
               break;
            case 28:
               this.closesParent = stream.readByte() > 0;
               break;
            case 30:
               // A set byte counts only while Belrivex.guestLogin is true.
               this.highlighted = stream.readByte() > 0 && Belrivex.guestLogin;
               break;
            case 63:
               this.index = stream.readInt();
               break;
            case 66:
               this.key = stream.readUTF();
               this.image = Belrivex.imageCache.load(this.key, this);
               break;
            case 67:
               this.title = stream.readUTF();
               break;
            case 68:
               this.caption = stream.readUTF();
               break;
            case 85:
               this.data = readBytes(stream);
               break;
            default:
               skipParam(tag, stream);
            }
         }

         // The final image follows highlighted: the guest image when it is set, the button image
         // otherwise.
         this.image = MainCanvas.buttonImage;
         if (this.highlighted) {
            this.image = MainCanvas.guestOnImage;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void paint(Graphics g) {
      this.paintItem(g, false);
   }

   public final void paintFocused(Graphics g) {
      this.paintItem(g, true);
   }

   /**
    * Focused items use palette color 23 for both title and caption and advance the scroll counter;
    * unfocused items use colors 16 and 82 and reset it.
    */
   private void paintItem(Graphics g, boolean focused) {
      this.color = Palette.color(16);
      int captionColor = Palette.color(82);
      if (focused) {
         this.color = Palette.color(23);
         captionColor = this.color;
         ++this.frameCount;
      } else {
         this.frameCount = 0;
      }

      if (this.highlighted) {
         // Highlighted items get a gradient between palette colors 10 and 13; all others get a
         // fixed white-to-light-grey gradient.
         MainCanvas.drawGradient(g, this.x, this.y, this.width - 1, this.height, 1, this.height, Palette.color(10), Palette.color(13));
      } else {
         MainCanvas.drawGradient(g, this.x, this.y, this.width - 1, this.height, 1, this.height, 16777215, 15198183);
      }

      int itemX = this.x;
      int itemY = this.y;
      int itemWidth = this.width;
      int itemHeight = this.height;
      if (focused) {
         g.setColor(Palette.color(22));
         g.getStrokeStyle();
         // The focused frame is four border lines of style 3, followed by two-pixel-thick marks 5
         // pixels long at each corner.
         Borders.drawBorderLine(g, itemX + 1, itemY, itemX + itemWidth - 2, itemY, 3);
         Borders.drawBorderLine(g, itemX + 1, itemY + itemHeight - 1, itemX + itemWidth - 2, itemY + itemHeight - 1, 3);
         Borders.drawBorderLine(g, itemX, itemY, itemX, itemY + itemHeight - 1, 3);
         Borders.drawBorderLine(g, itemX + itemWidth - 1, itemY, itemX + itemWidth - 1, itemY + itemHeight - 1, 3);
         // thicker corners
         g.drawLine(itemX, itemY, itemX + 4, itemY);
         g.drawLine(itemX, itemY + 1, itemX + 4, itemY + 1);
         g.drawLine(itemX, itemY, itemX, itemY + 4);
         g.drawLine(itemX + 1, itemY, itemX + 1, itemY + 4);
         g.drawLine(itemX, itemY + itemHeight - 1, itemX + 4, itemY + itemHeight - 1);
         g.drawLine(itemX, itemY + itemHeight - 2, itemX + 4, itemY + itemHeight - 2);
         g.drawLine(itemX, itemY + itemHeight - 1, itemX, itemY + itemHeight - 5);
         g.drawLine(itemX + 1, itemY + itemHeight - 1, itemX + 1, itemY + itemHeight - 5);
         g.drawLine(itemX + itemWidth - 5, itemY, itemX + itemWidth - 1, itemY);
         g.drawLine(itemX + itemWidth - 5, itemY + 1, itemX + itemWidth - 1, itemY + 1);
         g.drawLine(itemX + itemWidth - 1, itemY, itemX + itemWidth - 1, itemY + 4);
         g.drawLine(itemX + itemWidth - 2, itemY, itemX + itemWidth - 2, itemY + 4);
         g.drawLine(itemX + itemWidth - 5, itemY + itemHeight - 1, itemX + itemWidth - 1, itemY + itemHeight - 1);
         g.drawLine(itemX + itemWidth - 5, itemY + itemHeight - 2, itemX + itemWidth - 1, itemY + itemHeight - 2);
         g.drawLine(itemX + itemWidth - 1, itemY + itemHeight - 5, itemX + itemWidth - 1, itemY + itemHeight - 1);
         g.drawLine(itemX + itemWidth - 2, itemY + itemHeight - 5, itemX + itemWidth - 2, itemY + itemHeight - 1);
      } else {
         // An unfocused frame is a one-pixel rectangle, in palette color 15 when highlighted and
         // in a fixed grey otherwise.
         if (this.highlighted) {
            g.setColor(Palette.color(15));
         } else {
            g.setColor(11974326);
         }

         g.drawRect(itemX, itemY, itemWidth - 1, itemHeight - 1);
      }

      int imageWidth = 0;
      // The icon is drawn only if it is shorter than the item, centred vertically 4 pixels from
      // the left with anchor TOP|LEFT; otherwise imageWidth stays 0 and the text starts 6 pixels
      // in.
      if (this.image != null && this.image.getHeight() < this.height) {
         imageWidth = this.image.getWidth();
         int imgY = (this.height - this.image.getHeight()) / 2;
         g.drawImage(this.image, this.x + 4, this.y + imgY, 20);
      }

      int textX = imageWidth + 4 + 2;
      // Centres the bold font in the top half, e.g. height 36 and a 16-pixel font give (18 - 16)/2
      // + 1 = 2.
      int titleY = (this.height / 2 - MainCanvas.fontHeight(MainCanvas.getFont(true))) / 2 + 1;
      if (this.title != null) {
         MainCanvas.drawClippedText(g, this.x + textX, this.y + titleY, this.width - MainCanvas.spaceWidth - textX, this.title, true, this.color);
      }

      // Centres the current font in the bottom half, one pixel higher, e.g. height 36 and a
      // 16-pixel font give 18 + 1 - 1 = 18.
      int captionY = this.height / 2 + (this.height / 2 - MainCanvas.currentFontHeight()) / 2 - 1;
      if (this.caption != null) {
         // drawScrollingText returns the next counter, which is kept so that the next focused
         // paint goes on scrolling from there.
         this.frameCount = MainCanvas.drawScrollingText(g, this.x + textX, this.y + captionY, this.width - textX - MainCanvas.spaceWidth, this.caption, false, captionColor, this.frameCount, 2);
      }

   }
}
