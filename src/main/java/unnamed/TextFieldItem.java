/*
 * A one-line input widget: it paints its caption as the text, masked with stars for PASSWORD
 * fields, or the placeholder while the caption is empty, and hands itself to a new TextInputBox
 * when activated. load reads a tag stream that ends at a zero byte, and save writes back only the
 * caption. Box height and text offset are shared statics taken from the font at class load, while
 * setBounds takes the height from the font in use at each layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import ru.belrivex.mobile.MainCanvas;

public class TextFieldItem extends Widget {

    /**
     * Both values are computed once, at class load, so later font changes do not affect them. A
     * font height of 16 gives 16 + 4 = 20, and the offset (20 - 16) / 2 + 1 = 3.
     */
    private static int boxHeight = (MainCanvas.currentFontHeight() + MainCanvas.currentFontHeight() / 4);
    private static final int textOffsetY = (boxHeight - MainCanvas.fontHeight(MainCanvas.getCurrentFont())) / 2 + 1;
    public String placeholder;
    public int constraints;
    public short maxSize;

    /**
     * The arguments are swapped: the second becomes caption and the first placeholder.
     */
    public TextFieldItem(String placeholder, String text, int constraints) {
        // The remaining settings are fixed: colour 6645093 and a 512-character limit.
        this(text, placeholder, 6645093, (short) 512, constraints);
    }

    public TextFieldItem(String caption, String placeholder, int color, short maxSize, int constraints) {
        this.caption = caption;
        this.placeholder = placeholder;
        this.color = color;
        // A width of zero or less falls back to 512.
        this.maxSize = (maxSize > 0 ? maxSize : 512);
        this.constraints = constraints;
    }

    public TextFieldItem(Container parent) {
        this.parent = parent;
        // Caption and placeholder stay null until load fills them; tag 36 may replace this limit.
        maxSize = 512;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public final boolean isActionable() {
        return true;
    }

    public void setBounds(int left, int top, int step, int right) {
        super.setBounds(left, top, step, right);
        width = right - left;
        // With a font height of 16 the field is 16 + 4 = 20 px high.
        height = MainCanvas.currentFontHeight() + MainCanvas.currentFontHeight() / 4;
    }

    /**
     * The fill stops one pixel short on the right and bottom; drawBorder, called with the same
     * size, draws its rectangle over that last column and row.
     */
    public static void fillBackground(Graphics graphics, int x, int y, int width, int height, boolean focused) {
        if (!focused) {
            graphics.setColor(Palette.color(36));
            graphics.fillRect(x, y, width - 1, height - 1);
        } else {
            graphics.setColor(Palette.color(39));
            graphics.fillRect(x, y, width - 1, height - 1);
        }
    }

    protected static void drawBorder(Graphics graphics, int x, int y, int width, int height, boolean focused) {
        if (!focused) {
            graphics.setColor(Palette.color(37));
            graphics.drawRect(x, y, width - 1, height - 1);
        } else {
            graphics.setColor(Palette.color(40));
            graphics.drawRect(x, y, width - 1, height - 1);
        }
    }

    public final void activate() {
        // The new box is not kept here; building it is the whole action.
        new TextInputBox(this);
    }

    public final void save(DataOutputStream stream) throws IOException {
        // Always writes a string, so a null caption is saved as empty; placeholder and constraints are not
        // saved.
        if (caption == null) {
            stream.writeUTF("");
            return;
        }
        stream.writeUTF(caption);
    }

    public void load(DataInputStream dis) {
        try {
            byte b;
            // Each non-zero tag byte is followed by its value, and a tag not listed is passed with
            // the stream to skipParam to skip its value.
            while ((b = dis.readByte()) != 0) {
                switch (b) {
                    case 77:  //** Caption (string) - заголовок
                    {
                        // Tag 77 fills placeholder and tag 66 fills caption, the text that paint
                        // shows and save writes.
                        placeholder = dis.readUTF();

                        break;
                    }

                    case 66:  //** Text (string)
                    {
                        caption = dis.readUTF();

                        break;
                    }

                    case 17:  //** Selectable
                    {
                        // Only the lowest bit sets selectable.
                        selectable = ((dis.readByte() & (byte) 1) != 0);

                        break;
                    }

                    case 53:  //** Color (hex)
                    {
                        color = dis.readInt();

                        break;
                    }

                    case 63:  //** Index (id)
                    {
                        index = dis.readInt();

                        break;
                    }

                    case 51: {
                        constraints = dis.readInt();
                        break;
                    }

                    case 36: {
                        maxSize = dis.readShort();
                        break;
                    }

                    default: {
                        skipParam(b, dis);
                    }
                }
            }
        } catch (Exception e) {
            // Any read failure, including the stream ending before the zero tag, stops loading and
            // keeps the fields read so far.
            e.printStackTrace();
        }
    }

    public final void paint(Graphics graphics) {
        paintContent(graphics, false);
    }

    public final void paintFocused(Graphics graphics) {
        paintContent(graphics, true);
    }

    void paintContent(Graphics graphics, boolean focused) {
        String text = placeholder;
        // A non-empty caption is shown instead of placeholder.
        if (caption != null && caption.length() > 0) {
            text = caption;
            // a password is masked
            if (constraints == TextField.PASSWORD) {
                // Each caption character becomes one star, so "abc" shows as "***"; a placeholder
                // is never masked.
                text = "";

                for (int i = 0; i < caption.length(); i++) {
                    text += '*';
                }
            }
        }
        fillBackground(graphics, x, y, width, height, focused);
        drawBorder(graphics, x, y, width, height, focused);
        if (text != null) {
            // The text starts 5 px in from the left edge and is clipped to the field width minus
            // 2.
            MainCanvas.drawClippedText(graphics, x + 5, y + textOffsetY, getWidth() - 2, text,
                    false, Palette.color(38));
        }
    }
}
