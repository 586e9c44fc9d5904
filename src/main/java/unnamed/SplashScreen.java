/*
 * A full-screen start screen with two modes chosen at construction. Given an info string, it shows
 * that text in red below a top bar. Without one, it shows a splash image at a height that depends
 * on the screen width. paint also draws the static progress value. Values 1 to 100 draw a gradient
 * bar with a percentage on screens taller than 200, and 120 draws a fixed authorization text.
 * setProgress sets Menu.dirty along with the value.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

public final class SplashScreen extends Menu {
    /**
     * Shared by all instances; 1 to 100 draws the bar, 120 the authorization text, and other
     * values neither.
     */
    private static int progress = 0;
    private TextItem message = null;
    /**
     * Top y of the splash image; it stays 0 in message mode.
     */
    private int logoY = 0;
    private Image splash = null;
    
    public SplashScreen(String info) {
        if (info != null) {
            // параметры для сплеш-скрина является всплывающее сообщение
            int margin = MainCanvas.width / 10;
            this.message = new TextItem(info);
            this.message.setBounds(margin, margin+MainCanvas.topBarImage.getHeight(), 0, MainCanvas.width - 2*margin);
            this.message.color = 0xCB302E;
        } else {
            // параметры для сплеш-скрина идет импровизированная заставка
            try {
                // If getImage throws, the exception is swallowed, leaving splash null and logoY 0.
                this.splash = Belrivex.interfaceSkin.getImage("splash.png");
                // The logo top is 13% of the height on screens wider than 176, 8% on those wider
                // than 128 and 8 pixels otherwise; a 240x320 screen gives 41.
                if (MainCanvas.width > 176) {
                    this.logoY = (MainCanvas.height * 13) / 100;
                } else if (MainCanvas.width > 128) {
                    this.logoY = (MainCanvas.height * 8) / 100;
                } else {
                    this.logoY = 8;
                }
            }
            catch (Exception ex) {
            }
        }
    }

    public final MenuItem createTitle() {
        return null;
    }

    protected final void setScrollPosition(int index) {
    }

    public static void setProgress(int prog) {
        SplashScreen.progress = prog;
        Menu.dirty = true;
    }

    public static int getProgress() {
        return SplashScreen.progress;
    }

    public final int getItemCount() {
        return 0;
    }

    public final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
        if (this.splash != null) {
            g.drawImage(this.splash, MainCanvas.width / 2, this.logoY, Graphics.HCENTER | Graphics.TOP);
        }
        // The bar baseline defaults to 85% of the height; in message mode it moves to the mirrored
        // bottom margin plus one font line.
        int barY = MainCanvas.height - (MainCanvas.height * 15) / 100;
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (this.message != null) {
            MainCanvas.drawTopBar(g, "Главное меню");
            g.setColor(0xCB302E);
            Borders.saveClip(g);
            // The clip height leaves the same margin below the message as above it.
            g.setClip(this.message.x, this.message.y, this.message.getWidth(), MainCanvas.height - (this.message.y * 2));
            this.message.paint(g);
            Borders.restoreClip(g);
            barY = MainCanvas.height - this.message.y + font.getHeight();
        }
        if (progress > 0 && progress <= 100 && MainCanvas.height > 200) {
            int barX = MainCanvas.width / 8;
            // The bar spans up to six eighths of the width: at 50% on a 240-wide screen, barX is
            // 30 and barWidth is 50 * 30 * 6 / 100 = 90.
            int barWidth = (progress * barX * 6) / 100;
            g.setFont(font);
            MainCanvas.drawGradient(g, barX, barY, barWidth, 0, 0, barWidth, 0xFEFFFF, 0xCB302E);
            g.setColor(0xCB302E);
            g.drawString(progress + "%", barX + barWidth, barY, Graphics.RIGHT | Graphics.BOTTOM);
        } else if (progress == 120 && MainCanvas.height > 128 && this.message == null) {
            // The text sits halfway between the bottom of the splash image and the top of the URL
            // icon, lowered by half a font height.
            int textY = (this.logoY + (this.splash != null ? this.splash.getHeight() : 0)) + (((MainCanvas.height - 7) - MainCanvas.urlIcon.getHeight()) - (this.logoY + (this.splash != null ? this.splash.getHeight() : 0))) / 2 + (font.getHeight() >> 1);
            g.setFont(font);
            g.setColor(0x5F5D5E);
            g.drawString("Авторизация...", MainCanvas.width >> 1, textY, Graphics.HCENTER | Graphics.BOTTOM);
        }
        // The URL icon and a one-pixel border are drawn only in image mode.
        if (MainCanvas.urlIcon != null && this.message == null) {
            g.drawImage(MainCanvas.urlIcon, MainCanvas.width / 2, MainCanvas.height - 7, Graphics.HCENTER | Graphics.BOTTOM);
            g.setColor(0xCD312A);
            g.drawRect(0, 0, MainCanvas.width - 1, MainCanvas.height - 1);
        }
    }
}
