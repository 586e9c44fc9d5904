/*
 * A vertical pop-up list of child widgets, drawn as an overlay between an up arrow bar and a down
 * arrow bar, with one selected item and a vertical scroll offset. load reads the children from a
 * tagged stream, and layoutItems stacks them from offset 0 and sizes and centres the list in the
 * view. handleEvent moves the selection by keys or pointer, scrolls, activates the chosen item and
 * clears MainCanvas.overlayVisible to close the overlay. paint draws the items clipped between the
 * bars, then the frame, the selection highlight, the arrows and a hint. The items vector is the
 * shared state and most loops lock it; scrollOffset stays at 0 or below, so content only moves up.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

public final class ScrollList extends Widget implements Container {
    private final Vector items;
    /**
     * Sum of all item heights after layoutItems, used to stop scrolling down.
     */
    private int contentHeight;
    /**
     * Vertical shift of the items, 0 or negative, added in painting and in hit testing.
     */
    private int scrollOffset;
    /**
     * Index of the highlighted item; key navigation wraps it around at both ends.
     */
    private int selectedIndex;
    /**
     * The arrow images are static, so all lists share them and each constructor reloads them.
     */
    private static Image upArrow;
    private static Image downArrow;
    /**
     * Height of one arrow bar: the arrow image height plus 2, or 4 without an image.
     */
    private int arrowHeight;
    
    public ScrollList(Container parent) {
        super(parent);
        this.width = 18;
        this.items = new Vector();
        this.contentHeight = 0;
        this.scrollOffset = 0;
        this.selectedIndex = 0;
        this.x = 0;
        this.y = 0;

        try {
            upArrow = Belrivex.interfaceSkin.getImage("butup.png");
            downArrow = Belrivex.interfaceSkin.getImage("butdown.png");
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        arrowHeight = upArrow != null ? upArrow.getHeight() + 2 : 4;
    }

    /**
     * Tag 50 sets the width, 63 the id, and -127 a short count followed by that many child
     * elements. Children that read as null are skipped, and the others are reparented and appended
     * under the items lock.
     */
    public final void load(DataInputStream stream) {
        try {
            byte tag;

            while ((tag = stream.readByte()) != 0) {
                Widget child;

                switch (tag) {
                    case 50:
                        this.width = stream.readInt();
                        break;

                    case 63:
                        this.index = stream.readInt();
                        break;

                    case -127:
                        int childCount = stream.readShort();
                        for (int i = 0; i < childCount; i++) {
                            if ((child = Page.readElement(stream, this)) != null) {
                                synchronized (this.items) {
                                    child.parent = this;
                                    this.items.addElement(child);
                                }
                            }
                        }
                        break;

                    default:
                        skipParam(tag, stream);
                      break;
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Selects the first item whose isActionable is true; with none, the index stays as it was.
     */
    public final void selectFirstVisible() {
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); i++) {
                if (((Widget) this.items.elementAt(i)).isActionable()) {
                    this.selectedIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * Selects the last actionable item, scanning backwards; with none, the index stays.
     */
    public final void selectLastVisible() {
        synchronized (this.items) {
            for (int i = this.items.size() - 1; i >= 0; i--) {
                if (((Widget) this.items.elementAt(i)).isActionable()) {
                    this.selectedIndex = i;
                    break;
                }
            }
        }
    }

    public final void refresh() {
        if (this.parent != null) {
            this.parent.refresh();
        }
    }

    /** The list has no close of its own: its parent closes. */
    public final void close() {
        if (this.parent != null) {
            this.parent.close();
        }
    }

    /**
     * Depth-first search by index, where an item that matches wins before its own children are
     * searched. Any exception gives null.
     */
    public final Widget findById(int id) {
        try {
            Widget item;

            for (int i = 0; i < this.items.size(); i++) {
                if ((item = (Widget) this.items.elementAt(i)).index == id) {
                    return item;
                }

                if (item instanceof Container) {
                   Widget found;

                   if ((found = ((Container) item).findById(id)) != null) {
                       return found;
                   }
               }
            }
        }

        catch (Exception e) { }
        return null;
    }

    /**
     * The given bounds are ignored; the list places itself from the view size.
     */
    public final void setBounds(int left, int top, int step, int right) {
        this.layoutItems();
    }

    public final void layoutItems() {
        // The height is the view height less four arrow bars and 4 pixels, rounded down to whole
        // default item heights, plus two bars and 11. Example: view 300, arrowHeight 10 and item
        // height 20 give 256, rounded to 240, for a total of 20 + 240 + 11 = 271.
        this.height = MainCanvas.animator.computeViewHeight() - (this.arrowHeight << 2) - 4;
        this.height = (this.arrowHeight << 1) + this.height / GridContainer.defaultItemHeight() * GridContainer.defaultItemHeight() + 11;
        // y centres the list in the view and moves it below the soft-key area: (300 - 271) >> 1 =
        // 14 plus the soft-key height.
        this.y = (MainCanvas.animator.computeViewHeight() - this.height >> 1) + MainCanvas.animator.getSoftKeyHeight();

        synchronized (this.items) {
            int offset = 0;
            // The width is one item height plus 7, and each child gets that width less 4 and sits
            // right below the one before.
            this.width = GridContainer.defaultItemHeight() + 7;

            for (int i = 0; i < this.items.size(); i++) {
                Widget item;
                item = (Widget) this.items.elementAt(i);
                item.setBounds(0, offset, 0, this.width - 4);
                offset += item.getHeight();
            }

            this.contentHeight = offset;
        }
    }

    /**
     * type selects the event kind; action is the game action mapped from keyOrX.
     */
    public final boolean handleEvent(InputEvent event) {
        boolean handled = false;
        // action is taken from keyOrX even for pointer events; in the pointer cases the same
        // variable is reused as a loop counter.
        int action = MainCanvas.gameAction(event.keyOrX);
        Widget item;
        
        switch (event.type) {
            case 1:
                // Action 1 moves up and 6 moves down, both wrapping at the ends; 5 and 2 close the
                // overlay. With no items, moving up sets -1 and moving down sets 0.
                if (action == 1) {
                    if (this.selectedIndex > 0) {
                        this.selectedIndex--;
                    } else {
                        this.selectedIndex = this.items.size() - 1;
                    }

                    MainCanvas.resetTransition();
                    handled = true;
                } else if (action == 6) {
                    if (this.selectedIndex < this.items.size() - 1) {
                        this.selectedIndex++;
                    } else {
                        this.selectedIndex = 0;
                    }

                    MainCanvas.resetTransition();
                    handled = true;
                } else if (action == 5 || action == 2) {
                    MainCanvas.overlayVisible = false;
                    MainCanvas.resetTransition();
                    handled = true;
                }
              break;

            case 3:
              // Action 8 passes the event to the selected item and closes the overlay whether or
              // not the item consumed it.
              if (action == 8) {
                  if ((item = (Widget) this.items.elementAt(this.selectedIndex)).handleEvent(event)) {
                      handled = true;
                  }

                  MainCanvas.overlayVisible = false;
              }
              break;

            case 4:
            case 5:
              // Types 4 and 5 are consumed without any effect.
              handled = true;
              break;

            case 7:
                // A press outside the list closes the overlay. A press in an arrow zone
                // (arrowHeight+5 tall) scrolls by the selected item's height. Scrolling up is
                // capped at offset 0, and scrolling down stops where the last item shows.
                if (!this.contains(event.keyOrX, event.actionOrY)) {
                    MainCanvas.overlayVisible = false;
                    return true;
                } else if (event.actionOrY >= this.y && event.actionOrY <= this.y + this.arrowHeight + 5) {
                    item = (Widget) this.items.elementAt(this.selectedIndex);
                    this.scrollOffset += item.getHeight();
                    if (this.scrollOffset > 0)
                      this.scrollOffset = 0;
                    return true;
                } else if (event.actionOrY >= this.y + this.height - (this.arrowHeight + 5) && event.actionOrY <= this.y + this.height) {
                    item = (Widget) this.items.elementAt(this.selectedIndex);
                    this.scrollOffset -= item.getHeight();
                    if (this.scrollOffset + this.contentHeight < this.height - (this.arrowHeight << 1) - 10)
                      this.scrollOffset = this.height - ((this.arrowHeight << 1) + 5) - this.contentHeight;
                    if (this.scrollOffset > 0)
                      this.scrollOffset = 0;
                    return true;
                } else {
                    // Outside the arrow zones, the pointer y is turned into item coordinates by
                    // removing the list y, the scroll, one arrow bar and 5 pixels, and the first
                    // item containing it is selected. Example: y 100, list y 14, scroll -20 and
                    // arrowHeight 10 give 100 - 14 + 20 - 10 - 5 = 91.
                    for (action = 0; action < this.items.size(); action++) {
                        if ((item = (Widget) this.items.elementAt(action)).contains(this.x, event.actionOrY - this.y - this.scrollOffset - this.arrowHeight - 5)) {
                            this.selectedIndex = action;
                            MainCanvas.resetTransition();
                            break;
                        }
                    }
                       
                    break;
                }

            case 9:
            // The release mirrors the press. Outside the list it closes the overlay, and in either
            // arrow zone it is consumed without scrolling. A hit on an item selects it, activates
            // it and closes the overlay, yet leaves handled false.
            if (!this.contains(event.keyOrX, event.actionOrY)) {
                MainCanvas.overlayVisible = false;
                return true;
            } else if (event.actionOrY >= this.y && event.actionOrY <= this.y + this.arrowHeight + 5 || event.actionOrY >= this.y + this.height - (this.arrowHeight + 5) && event.actionOrY <= this.y + this.height) {
                return true;
            } else {
                for (action = 0; action < this.items.size(); action++) {
                    if ((item = (Widget) this.items.elementAt(action)).contains(this.x, event.actionOrY - this.y - this.scrollOffset - this.arrowHeight - 5)) {
                        this.selectedIndex = action;
                        item.activate();
                        MainCanvas.overlayVisible = false;
                        break;
                    }
                }
                break;
            }
            
            default:
              break;
        }
        
        
        // Only after key navigation in a list with items: this keeps the selected item inside the
        // visible band (height - 2*arrowHeight - 11). When its top goes above the band, the list
        // returns to offset 0.
        if (event.type == 1 && this.items.size() > 0) {
            Widget selected;
            if ((selected = (Widget) this.items.elementAt(this.selectedIndex)).y + selected.getHeight() + this.scrollOffset > this.height - (this.arrowHeight << 1) - 11) {
                // Example: height 271, arrowHeight 10 and a selected bottom at 280 put the band
                // limit at 271 - 20 - 11 = 240, so scrollOffset becomes -40.
                this.scrollOffset = this.height - (selected.y + selected.getHeight()) - (this.arrowHeight << 1) - 11;
            } else if (selected.y + this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        }
        return handled;
    }

    /**
     * Draws in this order: a grey background, then the items translated by the scroll and clipped
     * between the bars. The bar fills, separators and frame come next, then the selection outline
     * and highlight clipped to the band, then the arrow images. Last comes the selected item's
     * hint, while transitionTime is above 0 and below 3000. Each translate is undone by an equal
     * negative one, so the origin ends where it began.
     */
    public final void paint(Graphics g) {
        g.setColor(0xBEBEBE);
        g.fillRect(this.x, this.y + 1, this.width - 3, this.height);
        int selX = 0;
        int selY = 0;
        int selW = 0;
        int selH = 0;
        Borders.saveClip(g);
        g.setClip(this.x, this.y + this.arrowHeight, this.width - 3, this.height - (this.arrowHeight << 1));
        Widget selected = null;
        synchronized (this.items) {
            g.translate(2, this.y + this.scrollOffset + this.arrowHeight + 6);
            Widget item;
            for (int i = 0; i < this.items.size(); i++) {
                item = (Widget) this.items.elementAt(i);
                // The selected item's bounds are recorded so the outline and highlight can be
                // drawn later in the same translated coordinates.
                if (i == this.selectedIndex) {
                    item.paintFocused(g);
                    selX = item.x;
                    selY = item.y;
                    selW = item.getWidth();
                    selH = item.getHeight();
                    selected = item;
                } else {
                    item.paint(g);
                }
            }
            
        }
        

        g.translate(-2, -this.y - this.scrollOffset - this.arrowHeight - 6);
        Borders.restoreClip(g);
        g.setColor(0xE3E3E3);
        g.fillRect(this.x + 2, this.y + 4, this.width - 7, this.arrowHeight + 3);
        g.fillRect(this.x + 2, this.y + this.height - this.arrowHeight - 5, this.width - 7, this.arrowHeight + 3);
        g.setColor(0xBEBEBE);
        g.drawLine(this.x + 2, this.y + this.arrowHeight + 6, this.width - 5, this.y + this.arrowHeight + 6);
        g.drawLine(this.x + 2, this.y + this.height - this.arrowHeight - 5, this.width - 5, this.y + this.height - this.arrowHeight - 5);
        g.setColor(0);
        g.drawRect(this.x + 2, this.y + 3, this.width - 8, this.height - 5);
        g.translate(2, this.y + this.scrollOffset + this.arrowHeight + 6);
        Borders.saveClip(g);
        // In translated coordinates, a clip y of -scrollOffset is the top of the visible band, so
        // the highlight is cut off when the selected item scrolls out of it.
        g.setClip(this.x, -this.scrollOffset, this.width, this.height - (this.arrowHeight << 1) - 9);
        g.setColor(Palette.color(50));
        g.drawRect(selX, selY, selW - 1, selH);
        Borders.fillHighlight(g, selX, selY, selW, selH + 1, Palette.color(21));
        Borders.restoreClip(g);
        g.translate(-2, -this.y - this.scrollOffset - this.arrowHeight - 6);
        if (upArrow != null) {
            // Anchor 20 is TOP|LEFT and 36 is BOTTOM|LEFT; the x centres each arrow within the
            // list width.
            g.drawImage(upArrow, this.width - upArrow.getWidth() >> 1, this.y + 6, 20);
        }

        if (downArrow != null) {
            g.drawImage(downArrow, this.width - downArrow.getWidth() >> 1, this.y + this.height - 5, 36);
        }

        g.translate(2, this.y + this.scrollOffset + this.arrowHeight + 5);
        if (selected != null && MainCanvas.transitionTime > 0L && MainCanvas.transitionTime < 3000L) {
            selected.drawHint(g);
        }

        g.translate(-2, -this.y - this.scrollOffset - this.arrowHeight - 5);
    }

    public final void paintFocused(Graphics g) {
        this.paint(g);
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        // Reports the screen height rather than the list height, as getPreferredHeight does.
        return MainCanvas.height;
    }

    public final int getContentWidth() {
        return this.width - 2;
    }

    public final int getPreferredHeight() {
        return MainCanvas.height;
    }

    public final boolean hitTest(int x, int y) {
        // Always true; presses outside the list are handled in handleEvent, which closes the
        // overlay.
        return true;
    }

    public final void updateScroll(Widget child) {
    }

    /**
     * Finds the item whose index equals the menu item's id, makes it the menu item's owner and
     * shows the menu; with no match nothing happens.
     */
    public final void jumpToAnchor(MenuItem menuItem) {
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); i++) {
                Widget item;
                if ((item = (Widget) this.items.elementAt(i)).index == menuItem.id) {
                    menuItem.owner = item;
                    MainCanvas.animator.showMenu(menuItem);
                    break;
                }
            }

        }
    }
    
    public final boolean isActionable() {
        return true;
    }

    public final Widget getSelectedElement() {
        // Returns the selected item, or the selection inside it when it is a container; a bad
        // index or any other failure gives null.
        try {
            Widget item;
            return !((item = (Widget) this.items.elementAt(this.selectedIndex)) instanceof Container) ? item : ((Container) item).getSelectedElement();
        }
        
        catch (Exception e) { }
        return null;
    }
}
