/*
 * Shows the startup screen while the interface resources are fetched and stored. The constructor
 * asks the server for the whole named list in one packet 401 unless the first name's hash is
 * already in Belrivex.interfaceSkin. loadResources waits until the store holds the last name and
 * is not busy, decodes the splash image, loads the canvas images and opens the guest login. Until
 * the splash is decoded, paint draws a progress bar from NetworkClient.getProgress; after that it
 * draws a saving message with cycling dots.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

public final class ResourceLoadScreen extends Menu {
   private static Image splashImage;
   public static String loadingText = "Загрузка ресурсов...";
   /**
    * The store keys each entry by its name's hashCode; the first name tells whether the bundle is
    * already stored and the last tells whether it has fully arrived.
    */
   private static String[] resourceNames = new String[]{"splash.png", "url.png", "logo_on.png", "logo_off.png", "ab0.png", "ab1.png", "ab2.png", "arr_down.png", "arr_up.png", "ar_l.png", "ar_r.png", "black.png", "butdown.png", "butup.png", "combo1.png", "combo2.png", "gray.png", "guest_on.png", "guest_on2.png", "icqmsg-icon.png", "ld.png", "ltabarr.png", "lu.png", "mail-icon.png", "p0.png", "p1.png", "p2.png", "p3.png", "p4.png", "rd.png", "rtabarr.png", "ru.png", "s0.amr", "scr_down.png", "scr_up.png", "tabangle.png", "txt_button.png", "txt_button_sm.png", "up_bar.png", "white.png", "black_down.png", "black_up.png", "smiles/be_s.png", "smiles/bugaga.png", "smiles/cowb.png", "smiles/croc.png", "smiles/croc_s.png", "smiles/dog.png", "smiles/fkr.png", "smiles/fkr_s.png", "smiles/hb.png", "smiles/heart.png", "smiles/hug.png", "smiles/hug_s.png", "smiles/inc.png", "smiles/iq.png", "smiles/iq_s.png", "smiles/ivn.png", "smiles/ivn_s.png", "smiles/jok.png", "smiles/jok_s.png", "smiles/ma.png", "smiles/ma_s.png", "smiles/mad.png", "smiles/nui.png", "smiles/nzd.png", "smiles/nzd_s.png", "smiles/ogo.png", "smiles/pila.png", "smiles/pya.png", "smiles/pya_s.png", "smiles/rev_s.png", "smiles/revenant.png", "smiles/sharm.png", "smiles/shy.png", "smiles/sm01.png", "smiles/sm02.png", "smiles/sm03.png", "smiles/sm04.png", "smiles/sm05.png", "smiles/sm06.png", "smiles/sm08.png", "smiles/sm09.png", "smiles/sm10.png", "smiles/stop.png", "smiles/thk.png", "smiles/tooth.png", "smiles/tooth_s.png", "smiles/wink.png", "smiles/wow.png", "smiles/alc.png", "smiles/alc_s.png", "smiles/att.png", "smiles/att_s.png", "smiles/be.png"};
   /**
    * Vertical position of the splash top edge, set once when the splash is decoded.
    */
   private static int splashY;
   private int dotCount = 0;

   public ResourceLoadScreen() {
      // request the resource bundle when it is not stored yet
      if (!Belrivex.interfaceSkin.hasEntry(resourceNames[0].hashCode())) {
         Packet packet;
         (packet = new Packet((short)401)).write(Belrivex.refId);
         packet.write(MainCanvas.width);
         packet.write(MainCanvas.height);
         packet.write((short)resourceNames.length);

         for(int i = 0; i < resourceNames.length; ++i) {
            packet.write(resourceNames[i]);
         }

         Navigator.send(packet);
      }

   }

   public final void paint(Graphics g) {
      g.setColor(16777215);
      g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
      g.setColor(13316142);
      g.drawRect(0, 0, MainCanvas.width - 1, MainCanvas.height - 1);
      // The bar sits 15% of the height above the bottom, e.g. height 320 gives 320 - 48 = 272.
      int barY = MainCanvas.height - MainCanvas.height * 15 / 100;
      // Small plain proportional font.
      Font font = Font.getFont(64, 0, 8);
      g.setFont(font);
      int progress;
      // A progress value outside 0..100 draws neither the bar nor any text; only the splash, if
      // present, appears.
      if ((progress = NetworkClient.getProgress()) >= 0 && progress <= 100) {
         if (splashImage == null) {
            if (progress > 0) {
               int barX = MainCanvas.width / 8;
               // The bar starts at one eighth of the width and is 6/8 of the width at 100%, e.g.
               // width 240 gives barX 30 and 90 pixels at 50%; the percentage is drawn with anchor
               // BOTTOM|RIGHT at its end.
               int barWidth = progress * barX * 6 / 100;
               MainCanvas.drawGradient(g, barX, barY, barWidth, 0, 0, barWidth, 16711679, 13316142);
               g.setColor(13316142);
               g.drawString("" + progress + "%", barX + barWidth, barY, 40);
            }

            int textY = barY - (font.getHeight() << 1);
            // + binds before >>, so x is (10 + width)/2, e.g. 125 for width 240, with anchor
            // BOTTOM|HCENTER.
            g.drawString(loadingText, 10 + MainCanvas.width >> 1, textY, 33);
         } else {
            String text = loadingText = "Сохранение ресурсов";
            // Half the width is measured before dots are added, so the text's start stays put
            // while zero to three dots are appended.
            int halfWidth = font.stringWidth(text) / 2;

            for(int i = 0; i < this.dotCount; ++i) {
               text = loadingText += ".";
            }

            g.drawString(text, (MainCanvas.width >> 1) - halfWidth, barY, 36);
            ++this.dotCount;
            if (this.dotCount > 3) {
               this.dotCount = 0;
            }

            // Marks the menu for redraw so the dots keep cycling on each paint.
            dirty = true;
         }
      }

      if (splashImage != null) {
         g.drawImage(splashImage, MainCanvas.width / 2, splashY, 17);
      }

   }

   public static void loadResources() {
      Borders.pause(500L);

      // wait until the store is idle and the last resource has arrived
      while(Belrivex.interfaceSkin.getStatus() == StoreState.BUSY || !Belrivex.interfaceSkin.hasEntry(resourceNames[resourceNames.length - 1].hashCode())) {
         while(Belrivex.interfaceSkin.getStatus() == StoreState.BUSY) {
            Borders.pause(100L);
         }

         dirty = true;
      }

      byte[] bytes;
      if (splashImage == null && (bytes = Belrivex.interfaceSkin.readResource(resourceNames[0].hashCode(), false)) != null) {
         splashImage = Image.createImage(bytes, 0, bytes.length);
         // Wider than 176 puts the splash at 13% of the height, 129 to 176 at 8%, and narrower
         // screens at 8 pixels, e.g. height 220 at width 176 gives 17.
         if (MainCanvas.width > 176) {
            splashY = MainCanvas.height * 13 / 100;
         } else if (MainCanvas.width > 128) {
            splashY = (MainCanvas.height << 3) / 100;
         } else {
            splashY = 8;
         }
      }

      dirty = true;
      Borders.pause(100L);

      try {
         // Image loading errors are ignored, so the login screen still opens.
         MainCanvas.loadImages();
      } catch (Exception e) {
      }

      while(Belrivex.interfaceSkin.getStatus() == StoreState.BUSY) {
         Borders.pause(100L);
         dirty = true;
      }

      NetworkClient.showGuestLogin();
   }

   public final int getItemCount() {
      return 11;
   }

   protected final MenuItem createTitle() {
      return null;
   }

   protected final void setScrollPosition(int position) {
   }
}
