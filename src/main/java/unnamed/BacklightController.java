/*
 * Runs a background loop, started by the constructor unless Keys.backlightType is 8, that wakes
 * every 100 ms and compares the time since MainCanvas.lastKeyTime with a 60-second limit. Once
 * that limit passes while MainCanvas.instance is the current displayable, the loop only sets idle.
 * If another displayable is current, it restarts the timer and, when enabled, pushes a brightness
 * to the vendor API that the type selects. That brightness is 0 while idle is set and otherwise
 * the static level, which getLevel and setLevel share with other code; stop clears running so the
 * loop ends.
 */
package unnamed;

import com.motorola.funlight.FunLight;
import com.motorola.funlight.Region;
import com.motorola.multimedia.Lighting;
import com.nokia.mid.ui.DeviceControl;
import com.samsung.util.LCDLight;
import com.siemens.mp.game.Light;

import mmpp.media.BackLight;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/**
 * Thread that checks key inactivity every 100 ms. It drives the backlight through the vendor API
 * chosen by Keys.backlightType. Type 8 starts no thread.
 */
public final class BacklightController implements Runnable {
   /**
    * Brightness as a percentage; the constructor sets it to 100, and case 2 scales it by 255/100
    * into one color byte.
    */
   private static int level;
   public static boolean idle = false;
   /**
    * Volatile so that a stop call from another thread is seen by the loop; the constructor sets it
    * back to true before starting a thread.
    */
   private static volatile boolean running = true;
   /**
    * FunLight regions 2, 3 and 4, fetched once on the first type 2 update and reused on every
    * later one.
    */
   private static Region regionOne;
   private static Region regionTwo;
   private static Region regionThree;
   /**
    * When false, the loop still tracks inactivity but sends nothing to any backlight API.
    */
   public static boolean enabled = true;

   /**
    * Each construction with a type other than 8 starts another thread; all threads share the
    * static fields and all end on one stop call.
    */
   public BacklightController() {
      if (Keys.backlightType != 8) {
         running = true;
         level = 100;
         new Thread(this).start();
      }

   }

   public static int getLevel() {
      return level;
   }

   public static void setLevel(int newLevel) {
      level = newLevel;
   }

   public static void stop() {
      running = false;
   }

   /**
    * Once running is false the inner loop exits and the method returns, ending the thread; the
    * outer while(true) never runs a second pass.
    */
   public final void run() {
      while(true) {
         while(running) {
            try {
               // The null checks come after the time test, so nothing happens until the display
               // and the canvas exist.
               if (System.currentTimeMillis() - MainCanvas.lastKeyTime > 60000L && MainCanvas.instance != null && Belrivex.display != null && Belrivex.display.getCurrent() != null) {
                  if (Belrivex.display.getCurrent().equals(MainCanvas.instance)) {
                     idle = true;
                  } else {
                     // Resetting lastKeyTime means this branch runs at most once per 60 seconds of
                     // inactivity rather than on every 100 ms pass.
                     MainCanvas.lastKeyTime = System.currentTimeMillis();
                     if (enabled) {
                        // While idle is set, every API below gets the off or zero value, whatever
                        // level holds.
                        int brightness = idle ? 0 : level;
                        int color;
                        // each value selects a vendor-specific backlight API
                        switch(Keys.backlightType) {
                        case 1:
                           if (brightness > 0) {
                              Lighting.backlightOn();
                           } else {
                              Lighting.backlightOff();
                           }
                           break;
                        case 2:
                           if (regionOne == null) {
                              FunLight.getControl();
                              regionOne = FunLight.getRegion(2);
                              regionTwo = FunLight.getRegion(3);
                              regionThree = FunLight.getRegion(4);
                           }

                           // Scales the percentage to one byte and copies it into the red, green
                           // and blue bytes: level 100 gives 255, i.e. 0xFFFFFF, and level 50
                           // gives 127, i.e. 0x7F7F7F.
                           color = (color = brightness * 255 / 100) + (color << 8) + (color << 16);
                           // Region 1 is looked up again on each update and takes the grey; the
                           // three cached regions are set to 0 every time.
                           FunLight.getRegion(1).setColor(color);
                           regionOne.setColor(0);
                           regionTwo.setColor(0);
                           regionThree.setColor(0);
                           break;
                        case 3:
                        case 6:
                           DeviceControl.setLights(0, brightness);
                           break;
                        case 4:
                           if (brightness > 0) {
                              Light.setLightOn();
                           } else {
                              Light.setLightOff();
                           }
                           break;
                        case 5:
                           if (brightness > 0) {
                              LCDLight.on(268435455);
                           } else {
                              LCDLight.off();
                           }
                           break;
                        case 7:
                           if (brightness > 0) {
                              BackLight.on(268435455);
                           } else {
                              BackLight.off();
                           }
                           break;
                        // Type 0, type 8 and any unlisted type fall back to the standard MIDP
                        // Display.flashBacklight.
                        default:
                           if (brightness > 0) {
                              Belrivex.display.flashBacklight(Integer.MAX_VALUE);
                           } else {
                              Belrivex.display.flashBacklight(0);
                           }
                        }
                     }
                  }
               }

               // An exception from a vendor call skips this sleep and is swallowed, and the loop
               // goes straight on to the next pass.
               Thread.sleep(100L);
            } catch (Exception e) {
            }
         }

         return;
      }
   }
}
