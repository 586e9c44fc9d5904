/*
 * Shows one image inside a page layout and lets it pan sideways by keys or by dragging when it is
 * wider than the screen. The widget is filled either straight from raw bytes or from a tagged
 * stream in load, which may request the image from Belrivex.imageCache. setImage then receives the
 * decoded image and keeps its bytes in the shared cache or locally. setBounds decodes pending
 * bytes, shrinks oversized images to the screen, adds padding and applies the alignment. Nothing
 * is painted until setBounds has run, because loading stays true until its end.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

public final class ImageWidget extends Widget {
    /**
     * Alignment code read in setBounds: 0 is left, 1 is centred, 2 is right; the byte constructor
     * sets 1.
     */
    private int imageAlign = 0;
    /**
     * Horizontal pan added to x when drawing; each place that changes it keeps it at 0 or below,
     * so panning reveals the image's right part.
     */
    private int offsetX = 0;
    
    /**
     * Raw encoded image, decoded lazily in setBounds when no image is set yet.
     */
    private byte[] imageData;
    /**
     * Size passed to the image cache and, while no image exists, used as the layout size; 0 means
     * not given.
     */
    private int requestedWidth = 0;
    private int requestedHeight = 0;
    
    /**
     * When false and the widget is not visible, setImage keeps the delivered bytes in imageData.
     */
    private boolean cacheable = false;
    /**
     * True until setBounds lays out the current image; paint and paintFocused draw nothing while
     * it is set.
     */
    private boolean loading = true;
    /**
     * Pointer x at the last press, used by onRelease to measure the drag.
     */
    private int lastX;
    
    public ImageWidget(byte[] imageData) {
        this.imageData = imageData;
        this.imageAlign = 1;
    }
    
    public ImageWidget(Container parent) {
        this.parent = parent;
    }

    public final int getRight() {
        // The right edge reaches 2 pixels past the widget width.
        return this.x + this.width + 2;
    }

    public final int getTop() {
        return this.y;
    }

    /**
     * Returns false when the event panned the image and true when it did not. An image narrower
     * than the screen width minus 6 never pans. Key 2 or action 52 moves 10 pixels toward offset
     * 0. Key 5 or action 54 moves 10 the other way, stopping where the right edge meets the screen
     * width minus 6. Example: width 300 on a 240 screen gives a lowest offset of 234 - 300 = -66.
     */
    private boolean handleScroll(int action, int key) {
        if (this.width < MainCanvas.width - 6) {
            return true;
        } else if (key == 2 || action == 52) {
            // нажаты влево или клавиша "4"
            this.offsetX += 10;
            if (this.offsetX > 0) {
                this.offsetX = 0;
            }
            return false;
        } else if (key == 5 || action == 54) {
            this.offsetX -= 10;
            if (this.offsetX + this.width < MainCanvas.width - 6) {
                this.offsetX = MainCanvas.width - 6 - this.width;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true when the event is consumed. Types 1 and 6 count only if they panned. Types 9, 7
     * and 8 go to click, press and release and report false. Types 3 and 5 count if they panned or
     * if they activated the widget.
     */
    public final boolean handleEvent(InputEvent event) {
        switch (event.type) {
            case 1:
            case 6:
                if (!this.handleScroll(event.keyOrX, event.actionOrY)) {
                    return true;
                }
break;
            case 9: {
                this.onClick(event.keyOrX, event.actionOrY);
                break;
            }
                
            case 7: {
                this.onPress(event.keyOrX, event.actionOrY);
                break;
            }
                
            case 8: {
                this.onRelease(event.keyOrX, event.actionOrY);
                break;
            }
            case 3:
            case 5:
                boolean scrolled;
                // scrolled is true when the image scrolled. Otherwise, keyOrX 53 or actionOrY 8
                // activates the widget.
                if (!(scrolled = !this.handleScroll(event.keyOrX, event.actionOrY)) && (event.keyOrX == 53 || event.actionOrY == 8)) {
                    this.activate();
                    return true;
                }
                return scrolled;

            case 4:
                break;
        }
        return false;
    }

    public final void onPress(int x, int y) {
        super.onPress(x, y);
        this.lastX = x;
    }

    public final void onRelease(int x, int y) {
        // The drag distance since the press is added to the pan, then clamped. The pan may not go
        // above 0, nor so low that the right edge ends left of the screen width minus 6. The min
        // with 0 keeps a narrow image at 0.
        this.offsetX += x - this.lastX;
        if (this.offsetX > 0) {
            this.offsetX = 0;
        } else if (this.offsetX + this.width < MainCanvas.width - 6) {
            this.offsetX = Math.min(0, MainCanvas.width - 6 - this.width);
        }
    }

    public final void onClick(int x, int y) {
        super.onClick(x, y);
    }

    /**
     * Reads tag/value pairs until a zero tag, and unknown tags go to skipParam. After the loop, a
     * present key triggers a cache request at the requested size, and its result becomes the
     * image. A read error is printed and leaves the fields that were already set.
     */
    public final void load(DataInputStream stream) {
        byte tag;
        try {
            while ((tag = stream.readByte()) != 0) {
                switch (tag) {
                    case 18:
                        this.imageAlign = stream.readByte();
                        continue;
                    case 17:
                        this.selectable = (stream.readByte() & 1) != 0;
                        continue;
                    case 117: // param Image
                        this.image = super.readImage(stream);
                        continue;
                    case 68: // param Key
                        super.key = stream.readUTF();
                        continue;
                    case 77: // param Hint
                        super.hint = stream.readUTF();
                        continue;
                    case 83: // param Data
                        this.data = super.readBytes(stream);
                        continue;
                    case 26:
                        // A value of 0 or less makes the widget visible; a positive value hides
                        // it.
                        visible = stream.readByte() <= 0;
                        continue;
                    case 27:
                        this.cacheable = stream.readByte() > 0;
                        continue;
                    case 28:
                        closesParent = stream.readByte() > 0;
                        continue;
                    case 56:
                        this.requestedWidth = stream.readInt();
                        continue;
                    case 57:
                        this.requestedHeight = stream.readInt();
                        continue;
                        
                    case 54: // param Width
                        this.width = stream.readInt();
                        continue;
                    case 55: // param Height
                        this.height = stream.readInt();
                        continue;
                    case 63: // param Index
                        this.index = stream.readInt();
                        continue;
                    default:
                        super.skipParam(tag, stream);
                        continue;
                }
            }
            if (super.key != null) {
                super.image = Belrivex.imageCache.load(super.key, this, this.requestedWidth, this.requestedHeight);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public final void setImage(int id, Image image, byte[] bytes) {
        // Deliveries for which hasKey(id) is false are ignored.
        if (super.hasKey(id)) {
            // loading is raised again, so nothing is drawn until the next setBounds lays out the
            // new image.
            this.loading = true;
            super.image = image;
            String cacheKey = super.key;
            // A size request is folded into the cache key, so differently sized copies get
            // separate hashes; key "a" with 40x30 becomes "a?40x30".
            if (this.requestedWidth > 0 || this.requestedHeight > 0) {
                cacheKey = cacheKey + "?" + this.requestedWidth + "x" + this.requestedHeight;
            }

            // Visible widgets store the bytes in the shared cache under the key's hash; hidden
            // ones keep them in imageData only when not cacheable.
            if (this.visible && image != null) {
                Belrivex.imageCache.storeBytes(cacheKey.hashCode(), bytes);
            } else if (!this.cacheable && image != null) {
                this.imageData = bytes;
            }
        }
    }

    public final void paint(Graphics g) {
        if (super.image != null && !this.loading) {
            // Actionable images are drawn 2 pixels right and down, inside the frame that
            // paintFocused draws.
            int shift = isActionable() ? 2 : 0;
            g.drawImage(super.image, this.offsetX + this.x + shift, this.y + shift, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void paintFocused(Graphics g) {
        if (super.image != null && !this.loading) {
            int shift = this.isActionable() ? 2 : 0;
            g.drawImage(super.image, this.offsetX + this.x + shift, this.y + shift, Graphics.LEFT | Graphics.TOP);
            // Two nested rectangles, covering 4 and 2 pixels more than the image, form a 2-pixel
            // frame around the shifted image.
            g.setColor(Palette.color(75));
            g.drawRect(this.offsetX + this.x, this.y, super.image.getWidth() + 3, super.image.getHeight() + 3);
            g.drawRect(this.offsetX + this.x + 1, this.y + 1, super.image.getWidth() + 1, super.image.getHeight() + 1);
        }
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final boolean isActionable() {
        return this.data != null;
    }

    /**
     * Places the widget at left and top within the span up to right; step is how far it drops when
     * right alignment does not fit.
     */
    public final void setBounds(int left, int top, int step, int right) {
        this.x = left;
        this.y = top;
        if (super.image == null && this.imageData != null) {
            super.image = Image.createImage(this.imageData, 0, this.imageData.length);
            // Height left between the top and bottom bars; images taller than this or wider than
            // the screen are shrunk, keeping their aspect ratio.
            int maxHeight = MainCanvas.height - MainCanvas.topBarImage.getHeight() - MainCanvas.bottomBarImage.getHeight();
            int scaledHeight;
            int scaledWidth;
            if (super.image.getHeight() > maxHeight || super.image.getWidth() > MainCanvas.width) {
                // Cross-multiplying compares aspect ratios without dividing, and when the height
                // limit is the tighter one the height becomes maxHeight. Example: a 400x600 image,
                // a screen 240 wide and maxHeight 280 give 112000 < 144000, so the size becomes
                // 186x280.
                if (maxHeight * super.image.getWidth() < MainCanvas.width * super.image.getHeight()) {
                    scaledWidth = maxHeight * super.image.getWidth() / super.image.getHeight();
                    scaledHeight = maxHeight;
                } else {
                    // Otherwise the width limit binds: a 480x200 image on a 240-wide screen
                    // becomes 240x100.
                    scaledHeight = super.image.getHeight() * MainCanvas.width / super.image.getWidth();
                    scaledWidth = MainCanvas.width;
                }
                
                super.image = Borders.scaleImage(super.image, scaledWidth, scaledHeight);
            }
            
            this.width = super.image.getWidth();
            this.height = super.image.getHeight();
        } else if (super.image != null) {
            this.x = left;
            this.y = top;
            this.width = super.image.getWidth();
            this.height = super.image.getHeight();
        } else if (this.requestedWidth > 0 || this.requestedHeight > 0) {
            this.width = this.requestedWidth;
            this.height = this.requestedHeight;
        }
        
        // Actionable images grow by 4x7 and others by 2x2, leaving room for the 2-pixel draw shift
        // and the focus frame.
        int padding = isActionable() ? 2 : 1;
        this.width += isActionable() ? 4 : 2;
        this.height += isActionable() ? 7 : 2;
        
        switch (this.imageAlign) {
            case 0: // на нулевом значении выравнивания по краю
                this.x = left + padding;
                break;
                
            case 1: // на первом значении выравнивание по центру
                // A centred image wider than the span gets a negative x, which moves into offsetX
                // so the image starts already panned; the width is then raised to at least the
                // span.
                this.x = left + (right - left - this.width) / 2;
                if (this.x < 0) {
                    this.offsetX = this.x;
                    this.x = 0;
                }
                
                if (this.width < right - left) {
                    this.width = right - left;
                }
                break;
                
            case 2: // если второе, то выравнивание к правой части экрана
                this.x = right - this.width - padding;
                // When right alignment would pass left, the widget drops down by step instead.
                if (this.x < left) {
                    this.y += step;
                }
                break;
        }
        
        // Layout is done, so painting is enabled from here.
        this.loading = false;
    }
}
