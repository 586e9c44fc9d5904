/*
 * Manages page navigation as a row of tabs. Each tab is a Vector of pages whose last element is
 * the page on screen, and a back stack holds tabs remembered before a request so the answer can be
 * added there. addPage puts new pages onto the remembered or current tab, or into a new tab
 * inserted before the last one. popPage, handleCommand and dropForwardStack take pages and tabs
 * away again. paint draws the current page under the top bar, sliding a snapshot while switching
 * tabs, and handleEvent routes key, tap and pointer events to the tab indicator, an open menu, the
 * title menu or the page.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/**
 * Navigation controller: keeps one stack of pages per tab together with its
 * history, paints the current page with the top bar, tab indicator and soft
 * keys, and dispatches key and pointer input to the current page or menu.
 */
public final class PageStack extends Menu {
    /**
     * Page whose timerAction is waiting to fire; onTimer acts only while it is still the page on
     * screen. It is set and cleared together with pendingRefreshTime.
     */
    private volatile Page pageToUpdate;
    /**
     * Deadline in milliseconds for pageToUpdate. Long.MAX_VALUE means no pending action, so the
     * time comparison in onTimer cannot pass.
     */
    private volatile long pendingRefreshTime;

    /**
     * Position of the last pointer press outside the scroll bar, which drag events use to detect a
     * horizontal swipe. A value of -1 means no swipe is possible until the next press.
     */
    private int pressStartX;
    private int pressStartY;
    public static Page homePage = null;
    private boolean hasPending;
    /**
     * One entry per tab, each a Vector of Page with the visible page last. The last tab is treated
     * apart: addPage does not push onto it while it holds pages, and popPage does not pop from it.
     */
    public Vector pageStacks;
    /**
     * Index of the current tab; getCurPage2 pulls it back into range before use.
     */
    public int stackIndex;
    /**
     * Horizontal shift of the current page during a tab switch, in pixels. It is positive when
     * moving to the next tab, negative when moving to the previous one, and zero when idle.
     */
    private int slideOffset;
    /**
     * Tabs saved by pushCurrentStack, newest last; popBackStack hands them back to addPage.
     */
    private Vector backStack;
    /**
     * Snapshot of the page being left, drawn beside the sliding page and dropped once the offset
     * reaches zero.
     */
    private Image slideImage;

    /**
     * Starts with no tabs and no pending timer, with the press coordinates at -1 so that no swipe
     * is tracked.
     */
    public PageStack() {
        hasPending = false;
        pendingRefreshTime = Long.MAX_VALUE;
        pressStartX = -1;
        pressStartY = -1;
        pageStacks = null;
        stackIndex = 0;
        slideOffset = 0;
        slideImage = null;
        pageStacks = new Vector();
        backStack = new Vector();
    }


    /**
     * Clamps stackIndex into the range of tabs first, so an index left out of range by a removal
     * still lands on a tab. Returns the last page of that tab, or null when there are no tabs or
     * the tab is empty. Any exception is shown as a message and gives null.
     */
    public final Page getCurPage2() {
        try {
            Page page = null;
            if (this.stackIndex < 0) {
                this.stackIndex = 0;
            } else if (this.stackIndex >= this.pageStacks.size()) {
                if (this.pageStacks.size() > 0) {
                    this.stackIndex = this.pageStacks.size() - 1;
                }
            }

            if (this.stackIndex >= 0 && this.stackIndex < this.pageStacks.size()) {
                Vector stack;
                if ((stack = (Vector) this.pageStacks.elementAt(this.stackIndex)) != null && stack.size() > 0) {
                    page = (Page) stack.lastElement();
                }

                return page;
            }
        } catch (Exception ex) {
            MainCanvas.addMessage("Ошибка!", "Ошибка в getCurPage():\n" + ex.toString(), (byte) 1);
        }

        return null;
    }

    /**
     * Drops every tab but leaves stackIndex and backStack unchanged, so getCurPage2 returns null
     * until addPage creates a new tab. Always returns null.
     */
    public final Page clearHistory() {
        this.pageStacks.setSize(0);
        return null;
    }

    /**
     * Page count of the current tab, or 0 when there are no tabs or the index is negative.
     */
    private int currentStackSize() {
        return this.pageStacks.size() > 0 && this.stackIndex >= 0 ? ((Vector) this.pageStacks.elementAt(this.stackIndex)).size() : 0;
    }


    /**
     * A page title takes the left soft key. Without one, the label offers the menu, or offers
     * choosing an item while a selection exists.
     */
    public final String getLeftLabel() {
        Page page = this.getCurPage2();
        String label = null != page ? page.getTitle() : null;
        if (null != label) {
            return label;
        } else {
            return !this.hasSelection() ? "Меню" : "Выбрать";
        }
    }

    /**
     * Returns null without a page. While a selection or cancel mode is active the key cancels.
     * Otherwise a page label wins; failing that, the lone page of the last tab gets an empty
     * label, another single page gets 'Закрыть', and deeper stacks get 'Назад'. Example: the
     * second of three tabs holding two pages shows 'Назад'.
     */
    public final String getRightLabel() {
        Page page = this.getCurPage2();
        String label = null;
        if (null != page) {
            String pageLabel = page.getLabel();
            if (!this.hasSelection() && !this.cancelMode) {
                if (pageLabel != null) {
                    label = pageLabel;
                } else {
                    int stackSize = this.currentStackSize();
                    if (this.stackIndex == this.pageStacks.size() - 1 && stackSize == 1) {
                        label = "";
                    } else if (stackSize < 2) {
                        label = "Закрыть";
                    } else {
                        label = "Назад";
                    }
                }
            } else {
                label = "Отмена";
            }
        }

        return label;
    }


    /**
     * Skips the last tab, which addPage does not extend while it holds pages. Needs at least one
     * tab, hence the size check in start.
     */
    public final void pushCurrentStack() {
        if (this.stackIndex != this.pageStacks.size() - 1) {
            Vector stack = (Vector) this.pageStacks.elementAt(this.stackIndex);
            this.backStack.addElement(stack);
        }
    }

    /**
     * Remembers the tab that a request leaves from, so that the answer lands there. Does nothing
     * while no tab exists.
     */
    public final void start() {
        if (this.pageStacks.size() > 0) {
            this.pushCurrentStack();
        }
    }

    /**
     * Takes the newest remembered tab. With none remembered it falls back to the current tab,
     * which requires a tab to exist.
     */
    public final Vector popBackStack() {
        if (this.backStack.size() > 0) {
            Vector stack = (Vector) this.backStack.lastElement();
            this.backStack.removeElementAt(this.backStack.size() - 1);
            return stack;
        } else {
            return (Vector) this.pageStacks.elementAt(this.stackIndex);
        }
    }

    /**
     * The deadline is now plus timerDelay milliseconds. Example: timerDelay 3000 fires about three seconds
     * later.
     */
    private void setPendingPage(Page page) {
        this.pageToUpdate = page;
        if (this.pageToUpdate != null) {
            this.pendingRefreshTime = System.currentTimeMillis() + this.pageToUpdate.timerDelay;
        }

    }

    /**
     * Forgets any pending action and puts the deadline back to the no-timer value.
     */
    private void clearPending() {
        this.pageToUpdate = null;
        this.pendingRefreshTime = Long.MAX_VALUE;
    }

    /**
     * Fires the pending action once its deadline has passed, provided the page is still on screen
     * and no menu selection or cancel mode is active. Pending state is cleared before dispatch, so
     * an action that adds a page with its own timer can schedule anew. Returns the page's animate
     * result, or false with no page.
     */
    public final boolean onTimer(long time) {
        Page page = this.getCurPage2();
        if (null != this.pageToUpdate && page == this.pageToUpdate && this.pageToUpdate.timerAction != null && !this.cancelMode && !this.hasSelection() && this.pendingRefreshTime < System.currentTimeMillis()) {
            byte[] data = this.pageToUpdate.timerAction;
            this.pageToUpdate = null;
            this.pendingRefreshTime = Long.MAX_VALUE;
            // A leading zero byte opens the data as a new Packet page, remembering the current
            // stack first. Any other first byte is handed to the network client.
            if (data[0] == 0) {
                this.pushCurrentStack();
                Navigator.navigate(new Packet(data));
            } else {
                NetworkClient.onPacket(data);
            }
        }

        return page != null ? page.animate(time) : false;
    }

    /**
     * Height of the tab strip: font height plus a quarter of it, so a font height of 16 gives 20.
     * It is 0 with no tabs, which also hides the tab indicator in paint.
     */
    private int getExtraHeight() {
        int height = 0;
        if (this.pageStacks.size() > 0) {
            height = MainCanvas.currentFontHeight() + MainCanvas.currentFontHeight() / 4;
        }

        return height;
    }

    /**
     * Removes the current tab and steps back to the one before it, unless the current tab is the
     * last. Example: with tabs 0 to 3 and index 1, old tab 1 is removed and the index becomes 0.
     */
    public final void dropForwardStack() {
        if (this.stackIndex < this.pageStacks.size() - 1) {
            --this.stackIndex;
            this.pageStacks.removeElementAt(this.stackIndex + 1);
        }
    }

    /**
     * Passes the widget to every page in every tab through replaceElement.
     */
    public final void applyToAllPages(Widget widget) {
        for (int i = 0; i < this.pageStacks.size(); ++i) {
            Vector stack = (Vector) this.pageStacks.elementAt(i);
            for (int j = 0; j < stack.size(); ++j) {
                Page page = (Page) stack.elementAt(j);
                page.replaceElement(widget);
            }
        }

    }

    /**
     * Painting order matters: background, top border, clipped page, scrollbar, bottom border, top
     * bar, tab strip, any open popup menu, and soft keys last, so each later part covers the page.
     * Nothing is drawn without a current page.
     */
    public final void paint(Graphics g) {
        Page page = this.getCurPage2();
        if (page != null) {
            g.setColor(page.background);
            g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
            this.setCompact(this.isCompact());
            Borders.drawTop(g);
            int extraHeight = this.getExtraHeight();
            // Page origin on screen: content moves up by scrollY below the soft key row and the
            // tab strip. Example: scrollY 50, softKeyHeight 20 and strip 20 give an offset of -10.
            int offsetY = -page.scrollY + this.softKeyHeight + this.getExtraHeight();
            this.totalSize = offsetY;
            // Clips to the band between the top bar and the soft keys, so scrolled content does
            // not spill over them.
            g.setClip(0, this.softKeyHeight, MainCanvas.width, this.viewHeight + extraHeight);
            if (this.slideOffset != 0) {
                // The snapshot sits one screen width beside the sliding page. Example: width 240
                // and offset 180 put the snapshot at x -60 and the new page at x 180.
                g.drawImage(this.slideImage, this.slideOffset > 0 ? this.slideOffset - MainCanvas.width : MainCanvas.width + this.slideOffset, this.softKeyHeight + this.getExtraHeight(), 0);
            } else {
                this.slideImage = null;
            }

            // The translation is undone right after the page paints, so the parts drawn after it
            // use screen coordinates.
            g.translate(this.slideOffset, offsetY);
            page.paint(g);
            g.translate(-this.slideOffset, -offsetY);
            // The offset moves a quarter of the width per frame and stops at zero. Example: width
            // 240 gives 240, 180, 120, 60, 0, so four frames; width 242 ends 62, 2, 0.
            int slideStep = MainCanvas.width >> 2;
            if (this.slideOffset > 0) {
                this.slideOffset = Math.max(0, this.slideOffset - slideStep);
            } else if (this.slideOffset < 0) {
                this.slideOffset = Math.min(0, this.slideOffset + slideStep);
            }

            this.paintScrollbar(g);
            Borders.drawBottom(g);
            MainCanvas.drawTopBar(g, this.getStatusText());
            if (extraHeight > 0) {
                // The indicator is positioned from the tab count and the current index before it
                // paints.
                TabIndicator.setPosition(this.pageStacks.size(), this.stackIndex);
                TabIndicator.paint(g);
            }

            // An expanded menu is drawn over a background, on top of the page.
            if (this.selectedItem != null && this.selectedItem.expanded) {
                MainCanvas.drawBackground(g);
                this.selectedItem.paint(g);
            }

            this.paintSoftKeys(g);
        }
    }

    /**
     * Converts a page y to a screen y by removing the page scroll and adding the top height of the
     * shared PageStack, then opens the item there. Needs a current page.
     */
    public final void showMenuAt(MenuItem item, int x, int y) {
        this.selectedItem = item;
        y -= this.getCurPage2().scrollY;
        y += MainCanvas.animator.getSoftKeyHeight();
        item.show(x, y);
    }

    /**
     * Opens the item at the centre of its owner widget, moved into screen coordinates the same way
     * as in showMenuAt.
     */
    public final void showMenu(MenuItem item) {
        this.selectedItem = item;
        int x = item.owner.x + item.owner.getWidth() / 2;
        int y = item.owner.y + item.owner.getHeight() / 2 - this.getCurPage2().scrollY;
        item.show(x, y + MainCanvas.animator.getSoftKeyHeight());
    }

    /**
     * Top bar height is the top bar image height when an image is loaded, otherwise the font
     * height. It is 0 in compact mode.
     */
    public final int computeSoftKeyHeight() {
        int height = MainCanvas.topBarImage != null ? MainCanvas.topBarImage.getHeight() : MainCanvas.currentFontHeight();
        if (this.isCompact()) {
            height = 0;
        }

        return height;
    }

    /**
     * Full height above the page area: top bar plus tab strip.
     */
    public final int getSoftKeyHeight() {
        return this.computeSoftKeyHeight() + this.getExtraHeight();
    }

    /**
     * Stores and returns the page area height. In compact mode it is the screen height less the
     * tab strip; otherwise it is the available height less the top bar and strip. Example:
     * available 300, top bar 20 and strip 20 give 260.
     */
    public final int computeViewHeight() {
        int topHeight = this.computeSoftKeyHeight() + this.getExtraHeight();
        int availableHeight = this.getAvailableHeight();
        if (this.compact) {
            this.viewHeight = MainCanvas.height - this.getExtraHeight();
        } else {
            this.viewHeight = availableHeight - topHeight;
        }

        return this.viewHeight;
    }

    /**
     * Removes the page from the first tab that holds it. A tab left empty is removed, and
     * stackIndex moves back by one whichever tab that was; getCurPage2 later pulls a negative
     * index up to 0.
     */
    public final void handleCommand(Page page) {
        for (int i = 0; i < this.pageStacks.size(); ++i) {
            Vector stack;
            if ((stack = (Vector) this.pageStacks.elementAt(i)).contains(page)) {
                stack.removeElement(page);
                if (stack.size() == 0) {
                    --this.stackIndex;
                    this.pageStacks.removeElementAt(i);
                }
                break;
            }
        }

    }

    /**
     * With a fixed menu, builds a fresh root holding the same children; otherwise builds the
     * default menu. Either way activeTitle is replaced.
     */
    public final void resetTitle() {
        if (null != this.fixedTitle) {
            MenuItem root = new MenuItem("root");
            this.getCurPage2();
            for (int i = 0; i < this.fixedTitle.getChildCount(); ++i) {
                this.fixedTitle.getChildCount();
                root.addChild(this.fixedTitle.getChild(i));
            }

            this.activeTitle = root;
        } else {
            this.activeTitle = this.createTitle();
        }

    }

    /**
     * Prefers the fixed menu, then the cached one, and builds the default menu only when neither
     * exists.
     */
    public final MenuItem getActiveTitle() {
        if (null != this.fixedTitle) {
            return this.fixedTitle;
        } else if (null != this.activeTitle) {
            return this.activeTitle;
        } else {
            this.activeTitle = this.createTitle();
            return this.activeTitle;
        }
    }

    /**
     * Builds the default menu tree. The four entries under 'Ближайшее' are created with a null
     * command.
     */
    public final MenuItem createTitle() {
        MenuItem root;
        (root = new MenuItem("root")).addChild(new MenuItem("Библиотека", Packet.command((short) 51)));
        MenuItem nearby = new MenuItem("Ближайшее");
        MenuItem cafe = new MenuItem("Кафе", null, false);
        nearby.addChild(cafe);
        MenuItem gasStation = new MenuItem("Заправка", null, false);
        nearby.addChild(gasStation);
        MenuItem atm = new MenuItem("Банкомат", null, false);
        nearby.addChild(atm);
        MenuItem other = new MenuItem("Другое...", null, false);
        nearby.addChild(other);
        root.addChild(nearby);
        Packet testIcon = new Packet((short) 52);
        root.addChild(new MenuItem("Test", testIcon.toCommand()));
        root.addChild(new MenuItem("Настройки", Packet.command((short) 52)));
        root.addChild(new MenuItem("Свернуть", Packet.command((short) 54)));
        root.addChild(new MenuItem("Выход", Packet.command((short) 53)));
        return root;
    }

    /**
     * A non-null menu takes precedence over the default in getActiveTitle and resetTitle; passing
     * null restores the default.
     */
    public final void setMenu(MenuItem menu) {
        this.fixedTitle = menu;
    }

    public final int getItemCount() {
        return 1;
    }

    /**
     * Clamps the position to the range 0 through contentHeight - viewHeight, or to 0 when content
     * is shorter than the view. Example: with content 1000 and view 300, 800 becomes 700 and -5
     * becomes 0. Needs a current page.
     */
    protected final void setScrollPosition(int position) {
        Page page = this.getCurPage2();
        page.scrollY = position < 0 ? 0 : (position > page.contentHeight - this.viewHeight ? (page.contentHeight < this.viewHeight ? 0 : page.contentHeight - this.viewHeight) : position);
    }

    /**
     * true moves the page back by one view height; false moves it forward.
     */
    private void scrollPage(boolean up) {
        if (up) {
            this.scrollForwardStep();
        } else {
            this.scrollBack();
        }

    }

    /**
     * Returns the content height of the current page, used as the scroll range. The screen height
     * stands in when no page exists.
     */
    public final int getViewHeight() {
        Page page;
        return null != (page = this.getCurPage2()) ? page.contentHeight : MainCanvas.height;
    }

    /**
     * Returns the current page's scrollY, or 0 without a page.
     */
    public final int getScrollableHeight() {
        Page page;
        return null != (page = this.getCurPage2()) ? page.scrollY : 0;
    }

    /**
     * The thumb offset scales scrollY by view height over content height. Example: scrollY 500,
     * view 300 and content 1000 place the thumb 150 below the top bar and strip. A content height
     * of 0 or less gives offset 0.
     */
    protected final int getScrollThumbY() {
        int contentHeight;
        int thumbOffset = (contentHeight = this.getViewHeight()) <= 0 ? 0 : this.getScrollableHeight() * this.computeViewHeight() / contentHeight;
        return this.computeSoftKeyHeight() + this.getExtraHeight() + thumbOffset;
    }

    /**
     * Current page name, shown in the top bar, or null with no page.
     */
    public final String getStatusText() {
        Page page;
        return null != (page = this.getCurPage2()) ? page.name : null;
    }

    /**
     * Requires a current page. A page leftAction is sent as a packet; otherwise the menu opens at the
     * left.
     */
    public final void onLeftSoftKey() {
        Page page;
        byte[] payload;
        if (null != (payload = (page = this.getCurPage2()).leftAction)) {
            NetworkClient.onPacket(payload);
        } else {
            this.resetTitle();
            this.activeTitle.show(0, this.activeTitle.getMaxHeight());
            MainCanvas.playSound(4);
        }
    }

    /**
     * Without page rightAction, enters cancel mode and pops the top page.
     */
    public final void onRightSoftKey() {
        Page page;
        if (null != (page = this.getCurPage2()) && page.rightAction != null) {
            NetworkClient.onPacket(page.rightAction);
        } else {
            Navigator.active = false;
            if (this.currentStackSize() > 0) {
                this.cancelMode = true;
                this.popPage(false);
            }
        }

    }

    public final void onKey1() {
    }

    /**
     * Key 2 and its matching action both call moveUp on the page; key 8 and its action call
     * moveDown.
     */
    public final void onKey2() {
        this.focusNext();
    }

    public final void onActionCode1() {
        this.focusNext();
    }

    /**
     * Key 3 moves the page back by one view height, and key 9 moves it forward.
     */
    public final void onKey3() {
        this.scrollForwardStep();
    }

    public final void onKey4() {
    }

    public final void onActionCode2() {
    }

    public final void onActionCode5() {
    }

    /**
     * Locks the page element list while reading it. Returns the selected widget only when
     * selectedIndex is set and that widget is actionable. Needs a current page.
     */
    private Widget getFocusedWidget() {
        Page page = this.getCurPage2();
        synchronized (page.elements) {
            return page.selectedIndex >= 0 && page.elements.elementAt(page.selectedIndex) != null && ((Widget) page.elements.elementAt(page.selectedIndex)).isActionable() ? (Widget) page.elements.elementAt(page.selectedIndex) : null;
        }
    }

    public final void onKey6() {
    }

    public final void onKey5() {
        // Key 5 acts through its tap (kind 3), which reaches the focused widget like FIRE.
    }

    /**
     * Clears menu state through reset before activating, so the widget runs with no menu open.
     */
    public final void onKey0() {
        Widget widget;
        if (null != (widget = this.getFocusedWidget())) {
            this.reset();
            widget.activate();
        }

    }

    public final void onKey9() {
        this.scrollBack();
    }

    public final void onActionCode6() {
        this.focusPrev();
    }

    public final void onKey8() {
        this.focusPrev();
    }

    // Renders the current page into an off-screen image used for the tab slide animation.
    private void captureSlide() {
        Page page = this.getCurPage2();
        this.slideImage = Image.createImage(MainCanvas.width, MainCanvas.height);
        Graphics g;
        (g = this.slideImage.getGraphics()).setColor(page.background);
        g.fillRect(0, 0, this.slideImage.getWidth() - 1, this.slideImage.getHeight() - 1);
        page.paint(g);
    }

    /**
     * Moves to the next tab if one exists: a snapshot of the current page is taken and the new
     * page starts one width to the right. On the last tab nothing moves, but dirty is set either
     * way.
     */
    public final void onShow() {
        if (this.stackIndex < this.pageStacks.size() - 1) {
            this.captureSlide();
            ++this.stackIndex;
            this.slideOffset = MainCanvas.width;
        }

        this.dirty = true;
    }

    /**
     * Moves to the previous tab, with the new page sliding in from the left. Tab 0 stays put.
     */
    public final void onHide() {
        if (this.stackIndex > 0) {
            this.captureSlide();
            --this.stackIndex;
            this.slideOffset = -MainCanvas.width;
        }

        this.dirty = true;
    }

    public final void onKey7() {
        super.onKey7();
    }

    /**
     * The tab indicator sees every event first, and an expanded menu takes all the rest; only
     * after that is the event kind examined. Most kinds need a current page.
     */
    public final boolean handleEvent(InputEvent event) {
        boolean handled = false;
        Page page = this.getCurPage2();
        if (TabIndicator.handleEvent(event)) {
            return true;
        } else {
            if (this.selectedItem != null && this.selectedItem.expanded) {
                this.selectedItem.handleEvent(event);
                handled = true;
            } else {
                // type selects the event kind. For kinds 7 to 9, keyOrX acts as x and actionOrY
                // as y.
                switch (event.type) {
                    case 1:
                    case 6:
                        if (!this.hasSelection()) {
                            handled = page.handleInput(event);
                        } else {
                            handled = this.activeTitle.handleEvent(event);
                        }

                        // Unhandled keys other than the two soft keys fall back to the inherited
                        // handleKey.
                        if (!handled && event.keyOrX != Keys.leftSoftKey && event.keyOrX != Keys.rightSoftKey) {
                            this.handleKey(event.keyOrX, event.actionOrY);
                        }
                        break;
                    // Kind 4: unless the page uses the event, action 2 goes to the previous tab
                    // and action 5 to the next.
                    case 4:
                        if (!(handled = page.handleInput(event))) {
                            if (event.actionOrY == 2) {
                                this.onHide();
                                handled = true;
                            } else if (event.actionOrY == 5) {
                                this.onShow();
                                handled = true;
                            }
                        }
                        break;
                    case 3:
                        // Kind 3 in cancel mode: the right soft key ends cancel mode through
                        // reset.
                        if (!this.hasSelection() && this.cancelMode && event.keyOrX == Keys.rightSoftKey) {
                            Navigator.active = false;
                            this.reset();
                            handled = true;
                        } else if (this.hasSelection()) {
                            this.activeTitle.handleEvent(event);
                        } else if (event.keyOrX != Keys.leftSoftKey && event.keyOrX != Keys.rightSoftKey || this.selectedItem != null && this.selectedItem.expanded) {
                            handled = page.handleInput(event);
                        } else {
                            if (!page.handleInput(event)) {
                                this.handleKey(event.keyOrX, event.actionOrY);
                            }
                        }
                        break;
                    case 5:
                        // Kind 5 with action 2 toggles the overlay once the user is logged in;
                        // every other case goes to the page.
                        if (event.actionOrY == 2 && Belrivex.loggedIn) {
                            MainCanvas.overlayVisible = !MainCanvas.overlayVisible;
                            MainCanvas.resetTransition();
                        } else {
                            handled = page.handleInput(event);
                        }
                        break;
                    case 7:
                        // Kind 7, a press. A press at or right of the right soft key x works the
                        // scroll bar: above the thumb moves back one view, below it moves forward,
                        // and on it stores the grab offset in focusIndex for later drags.
                        if (event.keyOrX >= this.getRightSoftKeyX()) {
                            int thumbY = this.getScrollThumbY();
                            int thumbHeight = this.getScrollThumbHeight();
                            if (event.actionOrY < thumbY) {
                                this.scrollPage(true);
                            } else if (event.actionOrY > thumbY + thumbHeight) {
                                this.scrollPage(false);
                            } else {
                                this.focusIndex = event.actionOrY - thumbY;
                            }
                        } else {
                            handled = false;
                            this.pressStartX = event.keyOrX;
                            this.pressStartY = event.actionOrY;
                            // Below the available height, the press hits a soft key. The left key
                            // spans x 1 up to its label width in the font from getFont(true); the
                            // right key starts where its label is right-aligned. Presses above
                            // that band and below the top area go to the page.
                            int softKeyTop = this.getAvailableHeight();
                            if (this.hasSelection()) {
                                handled = this.activeTitle.handleEvent(event);
                            } else if (event.actionOrY > softKeyTop) {
                                if (event.keyOrX > 0 && event.keyOrX < 1 + MainCanvas.textWidth(this.getLeftLabel(), MainCanvas.getFont(true))) {
                                    this.onLeftSoftKey();
                                } else if (event.keyOrX >= MainCanvas.rightAlignedX(this.getRightLabel())) {
                                    this.onRightSoftKey();
                                }

                                handled = true;
                            } else if (event.actionOrY > this.getSoftKeyHeight()) {
                                if (this.pageStacks.size() > 1) {
                                    MainCanvas.headerImage.getHeight();
                                }

                                handled = this.getCurPage2().handleInput(event);
                            }
                        }
                        break;
                    case 8:
                        // Kind 8, a drag. A grabbed thumb scrolls to the pointer minus the grab
                        // offset. Otherwise, a drag that stays within 4 pixels vertically and
                        // passes a tenth of the width counts as a swipe: rightwards goes to the
                        // previous tab, leftwards to the next. Example: width 240 needs more than
                        // 24 pixels.
                        int swipeDistance = MainCanvas.width / 10;
                        if (this.focusIndex >= 0) {
                            this.scrollToRatio(event.actionOrY - this.focusIndex);
                            this.dirty = true;
                        } else if (Math.abs(event.actionOrY - this.pressStartY) < 4 && this.pressStartX >= 0 && event.keyOrX - this.pressStartX > swipeDistance) {
                            this.onHide();
                            this.getCurPage2().lastX = -1;
                            // Clearing the press start means a single swipe switches tabs at most
                            // once.
                            this.pressStartX = -1;
                            handled = true;
                        } else if (Math.abs(event.actionOrY - this.pressStartY) < 4 && this.pressStartX >= 0 && event.keyOrX - this.pressStartX < -swipeDistance) {
                            this.onShow();
                            this.getCurPage2().lastX = -1;
                            this.pressStartX = -1;
                            handled = true;
                        } else {
                            handled = page.handleInput(event);
                        }
                        break;
                    case 9:
                        // Kind 9, a release: drops the thumb grab, then passes the event to the
                        // menu selection, or to the page if the event falls strictly inside the
                        // page area.
                        this.focusIndex = -1;
                        handled = false;
                        int viewBottom = this.getSoftKeyHeight() + this.computeViewHeight();
                        if (this.hasSelection()) {
                            handled = this.activeTitle.handleEvent(event);
                        } else if (event.actionOrY <= viewBottom && event.actionOrY > this.getSoftKeyHeight() && event.actionOrY < viewBottom) {
                            handled = this.getCurPage2().handleInput(event);
                        }
                        break;
                    default:
                        handled = page.handleInput(event);
                }
            }

            return handled;
        }
    }

    /**
     * Advances scrollY by one view height, capped at contentHeight - viewHeight. Example: content
     * 1000, view 300, scroll 500 ends at 700. Content that fits resets the scroll to 0.
     */
    private void scrollBack() {
        Page page = this.getCurPage2();
        int step;
        if ((step = this.computeViewHeight()) < page.contentHeight) {
            if (page.scrollY + step >= page.contentHeight - step) {
                page.scrollY = page.contentHeight - step;
            } else {
                page.scrollY += step;
            }
        }

        // A fresh view height is taken and the bound checked a second time after the step.
        if (page.scrollY > 0) {
            step = this.computeViewHeight();
        }

        if (step < page.contentHeight) {
            if (page.scrollY + step >= page.contentHeight - step) {
                page.scrollY = page.contentHeight - step;
            }
        } else {
            page.scrollY = 0;
        }

    }

    /**
     * Moves scrollY back by one view height, never below 0.
     */
    private void scrollForwardStep() {
        Page page = this.getCurPage2();
        int step = this.computeViewHeight();
        if (page.scrollY >= step) {
            page.scrollY -= step;
        } else {
            page.scrollY = 0;
        }

    }

    private void focusNext() {
        Page page;
        if (null == (page = this.getCurPage2())) {
            return;
        }

        page.moveUp();
    }

    private void focusPrev() {
        Page page;
        if (null == (page = this.getCurPage2())) {
            return;
        }

        page.moveDown();
    }

    /**
     * Lays the page out if needed and makes sure one tab exists. The remembered tab, or the
     * current one, loses its top page when that page is disabled or the new page is modified,
     * unless the new page is locked. Errors here are shown as a message and the method carries on.
     */
    public final void addPage(Page page) {
        if (!page.layoutValid) {
            page.layout();
        }

        Vector stack = null;

        try {
            if (0 == this.pageStacks.size()) {
                this.pageStacks.addElement(new Vector(5));
            }

            stack = this.popBackStack();
            Page top;
            if ((top = stack == null ? this.getCurPage2() : (stack.size() > 0 ? (Page) stack.lastElement() : null)) != null && (!top.enabled || page.modified) && !page.locked) {
                stack.removeElementAt(stack.size() - 1);
            }
        } catch (Exception ex) {
            MainCanvas.addMessage("Ошибка!", "Ошибка в addWebPage():\n" + ex.toString(), (byte) 1);
        }

        // Type 2 sets the messenger service from pageFlags and stores the page only when that
        // service needs login. A locked page gets its own tab at the end; any other is added to
        // the current tab of the shared PageStack.
        switch (page.pageType) {
            case 2:
                Messenger.setService(page.pageFlags);
                if (Messenger.getCurrent().isNeedsLogin()) {
                    PageStack root = MainCanvas.animator;
                    if (page.locked) {
                        Vector newStack;
                        (newStack = new Vector(5)).addElement(page);
                        root.pageStacks.addElement(newStack);
                        root.stackIndex = root.pageStacks.size() - 1;
                    } else {
                        // A modified page has already taken out the top page above, so it is
                        // added, not set over the page below.
                        Vector currentStack = (Vector) root.pageStacks.elementAt(root.stackIndex);
                        currentStack.addElement(page);
                    }

                    if (page.timerDelay > 0 && page.timerAction != null) {
                        root.setPendingPage(page);
                    } else {
                        root.clearPending();
                    }

                    this.reset();
                }
                break;
            default:
                // When the current tab is the last one, a non-empty target is dropped, so the page
                // goes into a new tab instead.
                if (stack != null && this.pageStacks.size() > 0 && stack.size() > 0 && this.stackIndex == this.pageStacks.size() - 1) {
                    stack = null;
                }

                PageStack target = MainCanvas.animator;

                try {
                    Vector newStack;
                    // An unlocked page joins the target tab, and that tab becomes current.
                    // Otherwise a new tab is inserted just before the last, so the last tab stays
                    // last. Example: with 3 tabs the new tab becomes index 2 and the old index 2
                    // moves to 3.
                    if (!page.locked && stack != null) {
                        stack.addElement(page);
                        target.stackIndex = target.pageStacks.indexOf(stack);
                    } else {
                        (newStack = new Vector(5)).addElement(page);
                        target.pageStacks.insertElementAt(newStack, target.pageStacks.size() - 1);
                        target.stackIndex = target.pageStacks.size() - 2;
                    }

                    // A refresh is scheduled only for pages with a positive timerDelay and a timerAction.
                    // Any older schedule is cleared otherwise.
                    if (page.timerDelay > 0 && page.timerAction != null) {
                        target.setPendingPage(page);
                    } else {
                        target.clearPending();
                    }
                } catch (Exception ex) {
                    MainCanvas.addMessage("Ошибка!", "Ошибка в setWebPage():\n" + ex.toString(), (byte) 1);
                }
        }

        // The screen for the page type opens even when a type 2 page was not stored.
        MainCanvas.openScreen(page.pageType);
    }

    /**
     * Works on the current tab, using its top page, or its first page when toRoot is set. Nothing
     * happens with an empty tab.
     */
    public final void popPage(boolean toRoot) {
        int index = 0;
        this.getCurPage2();
        if (!toRoot) {
            index = this.currentStackSize() - 1;
        }

        if (this.currentStackSize() > 0) {
            Page page;
            Vector stack = (Vector) this.pageStacks.elementAt(this.stackIndex);
            page = (Page) stack.elementAt(index);
            // With tracing on, the current scroll position is saved to slot 15 of 'Options' before
            // the stack changes.
            if (this.getCurPage2().traceEnabled) {
                RecordStorage.writeInt("Options", 15, this.getCurPage2().scrollY);
            }

            // Type 2 reopens the messenger screen for the page's service and ends cancel mode.
            // Other types are laid out if needed, and menu state is reset.
            switch (page.pageType) {
                case 2:
                    MainCanvas.setScreen(new MessengerScreen());
                    Messenger.setService(page.pageFlags);
                    Messenger.getCurrent().updateNeedsLogin();
                    this.cancelMode = false;
                    break;
                default:
                    if (!page.layoutValid) {
                        page.layout();
                    }

                    this.reset();
            }

            if (!toRoot) {
                // Pages are taken only from tabs before the last. A tab with more than one page
                // loses its top page. A single-page tab is removed entirely and also dropped from
                // backStack, so popBackStack cannot return it, and the index steps back.
                if (this.stackIndex < this.pageStacks.size() - 1) {
                    if (stack.size() > 1) {
                        stack.removeElementAt(stack.size() - 1);
                        return;
                    }

                    Vector removed = (Vector) this.pageStacks.elementAt(this.stackIndex);
                    this.pageStacks.removeElementAt(this.stackIndex);
                    this.backStack.removeElement(removed);
                    --this.stackIndex;
                }
            } else {
                // Going to the root keeps only the first tab, holding only its first page.
                this.stackIndex = 0;
                this.pageStacks.setSize(1);
                (stack = (Vector) this.pageStacks.elementAt(this.stackIndex)).setSize(1);
            }
        }

    }

    /**
     * Asks the current page, if there is one, to refresh itself.
     */
    public final void refresh() {
        Page page;
        if ((page = this.getCurPage2()) != null) page.refresh();
    }
}
