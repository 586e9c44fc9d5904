/*
 * Shows a one-line caption, read from a tagged binary stream, that slides sideways on timer ticks.
 * In mode 0 it wraps around, and in mode 1 it bounces between the edges. load reads tag and value
 * pairs, and setBounds measures the caption and sets its starting offset. onTimer turns elapsed
 * time into pixel steps on textOffset. Both paint paths then draw the caption at that offset
 * inside the clipped item box.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

public final class ScrollingTextItem extends Widget {
    /**
     * Horizontal offset of the caption, measured from the item's left edge plus any image width.
     * onTimer moves it.
     */
    private int textOffset = 0;
    private int textWidth = 0;
    private int labelOffsetY = 0;
    private byte animationMode = 0;
    /**
     * Direction in mode 1: -1 moves the text left and 1 moves it right.
     */
    private byte scrollDirection = -1;
    /**
     * Milliseconds not yet turned into whole pixels of movement.
     */
    private long animationAccumulator = 0L;
    
    public ScrollingTextItem(Container parent) {
        this.parent = parent;
        this.color = Palette.color(77);
    }

    public final void load(DataInputStream stream) {
        try {
            byte paramType;

            // Reads tag bytes until a 0 tag, each tag followed by its value. Unknown tags go to
            // skipParam. Any exception ends loading and keeps the fields read so far.
            while ((paramType = stream.readByte()) != 0) {
                switch (paramType) {
                    case 17:
                        this.selectable = ((stream.readByte() & 1) != 0);
                        break;
                        
                    case 21:
                        this.animationMode = stream.readByte();
                        break;
                        
                    case 28:
                        this.closesParent = (stream.readByte() > 0);
                        break;
                        
                    case 52:
                        this.color = stream.readInt();
                        break;
                        
                    case 77:
                        this.hint = stream.readUTF();
                        break;
                        
                    case 86:
                        this.data = readBytes(stream);
                        break;
                        
                    case 66:
                        this.caption = stream.readUTF();
                        break;
                        
                    case 19:
                        this.font = MainCanvas.fontForStyle(stream.readByte());
                        break;
                        
                    case 63:
                        this.index = stream.readInt();
                        break;

                    default:
                        skipParam(paramType, stream);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void setBounds(int x, int y, int step, int right) {
        this.x = x;
        this.y = y;
        // The text starts at right + 1, so with right 0 it begins one pixel in.
        this.textOffset = right + 1;
        this.width = this.parent.getContentWidth();
        // A null caption is measured as "l", so the item still gets the height of one line.
        this.height = MainCanvas.textHeight(this.caption != null ? this.caption : "l", this.font);
        // Font height minus twice the descent: a height of 16 with baseline 13 gives 10.
        this.labelOffsetY = this.font.getHeight() - 2 * (this.font.getHeight() - this.font.getBaselinePosition());
        this.textWidth = MainCanvas.textWidth(this.caption != null ? this.caption : "", this.font);
    }

    public final void paint(Graphics g) {
        this.paintItem(g, false);
    }

    public final void paintFocused(Graphics g) {
        this.paintItem(g, true);
    }

    private void paintItem(Graphics g, boolean focused) {
        int x = 0;
        Borders.saveClip(g);
        // Clipped to the item box, so shifted text never draws outside it.
        g.setClip(this.x, this.y, this.width, this.height);

        if (this.image != null) {
            x = this.image.getWidth() + 4;
        }

        if (!focused) {
            g.setColor(16309209);
            // Two half-width gradients meet in the middle, one running from the first color to the
            // second and the other running back.
            MainCanvas.drawGradient(g, this.x, this.y + this.font.getBaselinePosition() - this.labelOffsetY + 1, this.width >> 1, this.labelOffsetY, 0, this.width >> 1, 16309209, Palette.color(50));
            MainCanvas.drawGradient(g, this.x + (this.width >> 1), this.y + this.font.getBaselinePosition() - this.labelOffsetY + 1, this.width >> 1, this.labelOffsetY, 0, this.width >> 1, Palette.color(50), 16309209);
            
            if (this.caption != null) {
                MainCanvas.drawRichText(g, this.x + x + this.textOffset, this.y, this.caption, this.font, this.color);
            }
        } else {
            g.setColor(Palette.color(56));
            g.fillRect(this.x, this.y, this.width, this.height);
            
            if (this.caption != null) {
                MainCanvas.drawRichText(g, this.x + x + this.textOffset, this.y, this.caption, this.font, Palette.color(50));
            }
        }

        Borders.restoreClip(g);
    }

    public final void setCaption(String caption) {
        this.caption = Smiles.replaceSmiles(caption);
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final boolean isActionable() {
        return true;
    }

    public final boolean onTimer(long time) {
        int textOffset = this.textOffset;
        // advance 35 pixels per second, keeping the remainder for the next tick
        this.animationAccumulator += time;
        // With 50 ms elapsed, deltaX is 35*50/1000 = 1, and 1*1000/35 = 28 ms is used up, leaving
        // 22 for the next tick.
        int deltaX = (int) ((35L * this.animationAccumulator) / 1000L);
        this.animationAccumulator -= deltaX * 1000 / 35;

        switch (this.animationMode) {
            case 0:
                // Once the right end of the text has passed the left edge, the text restarts at
                // the right edge.
                if (this.textOffset + this.textWidth <= 0) {
                    textOffset = this.width;
                } else {
                    textOffset = this.textOffset - deltaX;
                }
                break;
                
            case 1:
                // Moving left, the direction reverses when the right end comes within the width.
                // Moving right, it reverses once the start passes 0. The new direction already
                // applies to this tick's step.
                if (this.scrollDirection < 0) {
                    if (this.textOffset + this.textWidth <= this.width) {
                        this.scrollDirection = (byte) (-this.scrollDirection);
                    }
                } else if (this.textOffset > 0) {
                    this.scrollDirection = (byte) (-this.scrollDirection);
                }

                textOffset = this.textOffset + (this.scrollDirection * deltaX);
                break;
        }

        // Any other mode leaves the offset unchanged. The method always returns true.
        this.textOffset = textOffset;
        return true;
    }
}
