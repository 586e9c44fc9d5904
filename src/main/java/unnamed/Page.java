/*
 * Holds a page of widgets: it reads page settings and widgets from a tagged binary stream, lays
 * the widgets out in wrapped rows, paints those overlapping the visible band, and turns key and
 * pointer input into selection and scroll changes. load and readElement build the elements list,
 * and layout then assigns each widget's x and y and computes contentHeight, which navigation,
 * dragging and scrolling all depend on. handleInput offers events to the selected widget first and
 * falls back to moveUp or moveDown, which only set scrollVelocity. animate later turns that
 * velocity into scrollY a few pixels per frame. selectedIndex, scrollY, scrollVelocity and
 * contentHeight are shared by all of these, and most element walks synchronize on the elements
 * vector.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/**
 * Implements Container, so containers nested in the elements list are searched through the same
 * methods (findById, jumpToAnchor, selectFirstVisible, selectLastVisible, getSelectedElement).
 */
public final class Page implements Container {
    /**
     * Row width limit used by layout for wrapping; the constructor sets it to the screen width
     * minus 6 in every branch.
     */
    private int columnWidth;
    public String name = null;
    /** Название страницы */
    public String title;
    public byte[] leftAction;
    public byte[] rightAction;
    public int timerDelay = 0;
    public boolean locked = false;
    /**
     * Default background, replaced when load meets tag 0x32.
     */
    public int background = Palette.color(50);
    /**
     * List order is both the layout order and the numbering used by selectedIndex, so inserting or
     * removing elements shifts the selection.
     */
    public final Vector elements = new Vector();    // Widget
    public MenuItem selection = null;
    /**
     * Set from tag 0xA7 in load, or from the animator's active title when the stream gives none.
     */
    public MenuItem root = null;
    /**
     * Cleared by refresh and replaceElement just before they call layout, and set at the end of a
     * successful layout.
     */
    public boolean layoutValid = false;
    public byte pageType;
    /**
     * Content y at the top of the viewport, in pixels; dragging and animate keep it between 0 and
     * contentHeight minus the view height.
     */
    public int scrollY = 0;
    /**
     * Pixels still to scroll: positive moves down, negative moves up, and animate uses it up frame
     * by frame.
     */
    public int scrollVelocity;
    /**
     * Set by tag 0x14; when true, animate stores every new scrollY.
     */
    public boolean traceEnabled = false;
    public boolean modified = false;
    public boolean enabled = true;

    public byte pageFlags = 0;
    /**
     * Taken from MainCanvas.animator at construction; hitTest fetches the current screen if it is
     * null.
     */
    private Menu viewport = null;

    /** Текст кнопки, если у выделенного элемента своего нет */
    public String fallbackText;
    public byte[] timerAction = null;

    public long nextTick = Long.MAX_VALUE;
    /**
     * Laid-out height including a 3-pixel bottom margin; scrolling never goes past contentHeight
     * minus the view height.
     */
    public int contentHeight = 0;
    /**
     * A pointer press stores its start here; -1 means no press is active, and type 9 events reset
     * both values to -1.
     */
    private int pressStartX = -1;
    private int pressStartY = -1;
    private int lastY = -1;
    /**
     * Press point kept for the tap test in handleInput, which lets a release count as a tap only
     * when it lands near this point.
     */
    public int lastX = -1;
    /**
     * -1 means nothing is selected, and key events are then refused with false.
     */
    public int selectedIndex = -1;

    /**
     * Uses page type 1 and no flags.
     */
    public Page(String name) {
        this(name, (byte)1, (byte)0);
    }

    public Page(String name, byte pageType, byte pageFlags) {
        switch (MainCanvas.width) {
            case 176:
                this.columnWidth = MainCanvas.width - 6;
                break;
            case 240:
                this.columnWidth = MainCanvas.width - 6;
                break;
            default:
                this.columnWidth = MainCanvas.width - 6;
                break;
        }
        this.name = name;
        this.pageType = pageType;
        this.pageFlags = pageFlags;
        viewport = MainCanvas.animator;
    }

    /**
     * Reads tag/value pairs until a zero tag. Any exception stops reading and is only printed, so
     * the root fallback, Menu.reset and the cache flush below still run after a partial read.
     */
    public final void load(DataInputStream in) {
        try {
            byte tag;
            in.available();
            while ((tag = in.readByte()) != 0) {
                switch (tag) {
                    // Boolean tags count any positive byte as true; zero or a negative byte gives
                    // false.
                    case 0x13:
                        enabled = (in.readByte() > 0);
                        break;
                    case 0x14:
                        traceEnabled = (in.readByte() > 0);
                        break;
                    case 0x15:
                        locked = (in.readByte() > 0);
                        break;
                    // Tags 0x18 and 0x3F are read and thrown away so the next tag starts at the
                    // right offset.
                    case 0x18:
                        in.readByte();
                        break;
                    case 0x32:
                        background = in.readInt();
                        break;
                    case 0x3F:
                        in.readInt();
                        break;
                    case 'A':
                        name = in.readUTF();
                        break;
                    case -89: // 0xa7
                        // The new root is stored only after its own load returns, so a failure
                        // inside it leaves the previous root in place.
                        MenuItem newRoot = new MenuItem("root");
                        newRoot.load(in);
                        root = newRoot;
                        break;
                    case -122: // 0x86
                        // The count is a signed short. Entries that readElement returns as null
                        // are not added, so the page can end up with fewer widgets than count.
                        int count = in.readShort();
                        for (int i = 0; i < count; i++) {
                            Widget item = readElement(in, this);
                            if (item != null) {
                                addElement(item);
                            }
                        }
                        break;
                    default:
                        // Tags not handled here go to Widget.skipParam, which must use up that
                        // tag's value to keep the stream aligned.
                        Widget.skipParam(tag, in);
                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (this.root == null) {
            this.root = MainCanvas.animator.getActiveTitle();
        }
        Menu.reset();
        Belrivex.imageCache.requestFlush();
    }
    /**
     * The first byte selects the widget class, and that widget then reads its own fields. Types 6
     * and 12 both build a RadioButton. Any unlisted type returns null without reading further, and
     * a widget whose reading throws is dropped as null.
     */
    public static Widget readElement(DataInputStream in, Container owner) {
        Widget item = null;
        try {
            int itemType = in.readByte();
            switch (itemType) {
                case 1:
                    item = new ListItem(owner);
                    item.load(in);
                    break;
                case 2:
                    item = new TextItem(owner);
                    item.load(in);
                    break;
                case 3:
                    item = new LabelItem(owner);
                    item.load(in);
                    break;
                case 4:
                    item = new TextFieldItem(owner);
                    item.load(in);
                    break;
                case 5:
                    item = new SelectItem(owner);
                    item.load(in);
                    break;
                case 6:
                    item = new RadioButton(owner);
                    item.load(in);
                    break;
                case 7:
                    item = new ImageWidget(owner);
                    item.load(in);
                    break;
                case 8:
                    item = new CommandItem(owner);
                    item.load(in);
                    break;
                case 10:
                    item = new ColorBlock(owner);
                    item.load(in);
                    break;
                case 11:
                    item = new NumberPicker(owner);
                    item.load(in);
                    break;
                case 12:
                    item = new RadioButton(owner);
                    item.load(in);
                    break;
                case 13:
                    item = new PromptScreen(owner);
                    item.load(in);
                    break;
                case 14:
                    item = new ComponentBlock(owner);
                    item.load(in);
                    break;
                case 15:
                    item = new GridContainer(owner);
                    item.load(in);
                    break;
                case 0x10:
                    item = new ScrollingTextItem(owner);
                    item.load(in);
                    break;
                case 0x11:
                    item = new ContentBlock(owner);
                    item.load(in);
                    break;
                case 0x12:
                    item = new SpacerElement(owner);
                    item.load(in);
                    break;
                case 0x13:
                    item = new MediaElement(owner);
                    item.load(in);
                    break;
                case 0x14:
                    item = new LabelWidget(owner);
                    item.load(in);
                    break;
                // A scroll list is installed as MainCanvas.overlay and laid out right away, and
                // null is then returned, so it is never added to the owner.
                case 0x15:
                    item = new ScrollList(owner);
                    item.load(in);
                    MainCanvas.overlay = (ScrollList)item;
                    MainCanvas.overlay.layoutItems();
                    item = null;
                    break;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            item = null;
        }
        return item;
    }
    /**
     * Sets the parent before appending, under the same lock that layout and paint use.
     */
    public final void addElement(Widget item) {
        synchronized(elements) {
            item.parent = this;
            elements.addElement(item);
        }
    }
    /**
     * Gives the type in brackets followed by the name, for example "[1] main".
     */
    public final String toString() {
        return new StringBuffer().append("[").append(pageType).append("] ").append(name).toString();
    }

    /**
     * While the animator's selected item is expanded, a fixed text is returned. Otherwise the
     * innermost selected widget's title is used, then fallbackText, and null if neither exists.
     */
    public final String getLabel() {
        String buttonText = null;
        if (MainCanvas.animator.selectedItem != null && MainCanvas.animator.selectedItem.expanded) {
            buttonText = "\u041e\u0442\u043c\u0435\u043d\u0430";
        } else {
            Widget content = getSelectedElement();
            if (content != null) {
                buttonText = content.getTitle();
            }
            if (buttonText == null && this.fallbackText != null) {
                buttonText = fallbackText;
            }
        }
        return buttonText;
    }

    /**
     * Called after elem's height changed. Later elements are shifted so elem's bottom and the next
     * top stay 3 px apart. Example: elem.y 100, height 50, next.y 140 gives shiftY 13, so the next
     * element moves to 153 and contentHeight grows by 13.
     */
    public final void updateScroll(final Widget elem) {
        int elemHeight,elemTop,elemBottom;
        elemHeight = elem.getHeight();
        final int elemIdx = this.elements.indexOf(elem);
        if (elemIdx < elements.size() - 1) {
            final Widget nextElem = (Widget) elements.elementAt(elemIdx + 1);
            final int shiftY = elem.y + elemHeight - nextElem.y + 3;
            for (int i = elemIdx + 1; i < elements.size(); ++i) {
                final Widget next = (Widget) elements.elementAt(i);
                next.moveY(shiftY);
            }
            contentHeight += shiftY;
        } else {
            // For the last element the content simply ends 3 px below it.
            contentHeight = elem.y + elem.getHeight() + 3;
        }
        final int viewportHeight = viewport.computeViewHeight();
        // An element at least as tall as the viewport leaves the scroll position unchanged.
        if (elemHeight < viewportHeight) {
            elemTop = elem.y;
            if (scrollY > elemTop) {
                scrollY = elemTop;
            }
            elemBottom = elemTop + elemHeight;
            if (elemBottom - scrollY > viewportHeight) {
                // Scrolls just far enough to show the bottom plus 3 px: with view height 200,
                // elem.y 300 and height 50, scrollY becomes 153.
                scrollY = elem.y - viewportHeight + elemHeight + 3;
            }
            // Pulls scrollY back so the view does not extend past the content, but only when the
            // content is taller than the view.
            if ((scrollY + viewportHeight) > contentHeight && viewportHeight < contentHeight) {
                scrollY = contentHeight - viewportHeight;
            }
        }
    }

    /**
     * Lays the page out again but keeps selection and scroll. Without the restore, layout would
     * select the first actionable widget whenever nothing was selected.
     */
    public final synchronized void refresh() {
        layoutValid = false;
        int savedIdx = selectedIndex;
        int savedScroll = this.scrollY;
        layout();
        selectedIndex = savedIdx;
        this.scrollY = savedScroll;
    }

    public final boolean hitTest(int x, int y) {
        if (viewport == null) {
            viewport = MainCanvas.getCurrentScreen();
        }
        return viewport.isInside(x - this.scrollY, y - this.scrollY);
    }


    /**
     * Descends through nested containers to the innermost selection. An index out of range,
     * including -1, is caught and gives null.
     */
    public final Widget getSelectedElement() {
        Widget sel;
        try {
            sel = (Widget) elements.elementAt(selectedIndex);
            if (sel instanceof Container) {
                return ((Container) sel).getSelectedElement();
            }
        } catch (Exception ignored) {
            sel = null;
        }
        return sel;
    }

    /**
     * Depth-first search: each element's own index is checked before its children, so the first
     * match in list order wins.
     */
    public final Widget findById(int elementId) {
        Widget foundDeep;
        try {
            for (int i = 0; i < this.elements.size(); ++i) {
                Widget candidate = (Widget) elements.elementAt(i);
                if (candidate.index == elementId) {
                    return candidate;
                }
                if ((candidate instanceof Container) && (foundDeep = ((Container) candidate).findById(elementId)) != null) {
                    return foundDeep;
                }
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }


    /**
     * Picks the first element whose isActionable is true, whatever its screen position; with no
     * such element selectedIndex is left unchanged.
     */
    public final void selectFirstVisible() {
        synchronized(elements) {
            for (int i = 0; i < elements.size(); ++i) {
                Widget candidate = (Widget)elements.elementAt(i);
                if (candidate.isActionable()) {
                    selectedIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * Same as selectFirstVisible but scans from the end.
     */
    public final void selectLastVisible() {
        synchronized(elements) {
            for (int i = elements.size() - 1; i >= 0; i--) {
                if (((Widget)elements.elementAt(i)).isActionable()) {
                    selectedIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * Hands this page to the viewport's handleCommand.
     */
    public final void close() {
        viewport.handleCommand(this);
    }

    /**
     * Writes only each widget's own data in list order; page-level fields such as name and
     * background are not written here.
     */
    public final void save(DataOutputStream out) throws IOException {
        Widget w;
        for (int i = 0; i < elements.size(); ++i) {
            w = (Widget) elements.elementAt(i);
            w.save(out);
        }
    }

    /**
     * If the selection is on screen, the previous actionable element is the target; otherwise the
     * last actionable element overlapping the view is. With no target, the page asks for a 40 px
     * upward scroll unless it is already at the top.
     */
    public final void moveUp() {
        int scrollMargin = viewport.computeViewHeight();

        int newIdx = -1;
        if (isSelectedVisible()) {
            newIdx = findPrevVisible();
        } else {
            newIdx = findLastVisibleAt(this.scrollY, scrollMargin);
        }

        synchronized(elements) {
            if (newIdx == -1) {
                if (this.scrollY > 0) {
                    scrollVelocity = -40;
                    if (this.scrollY <= 0) {
                        this.scrollY = 0;
                    }
                }
            } else {
                Widget target = (Widget) elements.elementAt(newIdx);
                // The target is selected only if its bottom reaches the view top; otherwise the
                // page just scrolls up.
                if (target.y + target.getHeight() >= this.scrollY) {
                    this.selectedIndex = newIdx;
                    if (target instanceof Container) {
                        ((Container) target).selectLastVisible();
                    }
                    MainCanvas.resetTransition();
                    if (target.y < this.scrollY) {
                        if (((Widget) elements.elementAt(selectedIndex)).getHeight() < viewport.computeViewHeight()) {
                            // Requests a scroll that brings the target top 3 px into view:
                            // target.y 80 and scrollY 120 give -43.
                            scrollVelocity = target.y - this.scrollY - 3;
                        } else {
                            scrollVelocity = -40;
                        }
                    }
                } else if (this.scrollY > 0) {
                    scrollVelocity = -40;
                    if (this.scrollY <= 0) {
                        this.scrollY = 0;
                    }
                }
                // Any upward request larger than 40 px becomes 80 px, so the -43 above turns into
                // -80.
                if (-scrollVelocity > 40) {
                    scrollVelocity = -80;
                }
            }
        }
    }

    /**
     * Mirrors moveUp: it takes the next actionable element when the selection is visible, and
     * otherwise the first actionable element overlapping the view. The loop body runs once because
     * of the closing break.
     */
    public final void moveDown() {
        Widget target;
        int scrollMargin = viewport.computeViewHeight();
        int newIdx = -1;
        if (isSelectedVisible()) {
            newIdx = findNextVisible();
        } else {
            newIdx = findVisibleAt(this.scrollY, scrollMargin);
        }

        synchronized(elements) {
            while(true) {
                // The target is taken only if its top lies above the bottom of the view.
                if (newIdx != -1 && ((Widget) elements.elementAt(newIdx)).y < this.scrollY + scrollMargin) {
                    target = (Widget) elements.elementAt(newIdx);
                    this.selectedIndex = newIdx;
                    if (target instanceof Container) {
                        ((Container) target).selectFirstVisible();
                    }
                    MainCanvas.resetTransition();
                    if (target.y + target.getHeight() > this.scrollY + scrollMargin) {
                        if (target.y + target.getHeight() > this.scrollY + viewport.computeViewHeight()) {
                            if (target.getHeight() < viewport.computeViewHeight()) {
                                // The requested scroll equals the target's height rather than its
                                // distance from the view bottom, and is made only when the target
                                // fits in the view.
                                this.scrollVelocity = target.getHeight();
                            }
                            // Downward requests over 40 px become 80 px.
                            if (scrollVelocity > 40) {
                                scrollVelocity = 80;
                            }
                        }
                    }
                } else {
                    // With no usable target, the page scrolls down 40 px when the content is
                    // taller than the view and clamps scrollY to the last full screen.
                    if (scrollMargin < contentHeight) {
                        this.scrollVelocity = 40;
                    }
                    if ((scrollY + scrollMargin) > contentHeight && scrollMargin < contentHeight) {
                        scrollY = contentHeight - scrollMargin;
                    }
                    Widget next = null;
                    newIdx = findNextVisible();
                    scrollMargin = viewport.computeViewHeight();
                    // After scrolling, the next actionable element is selected only if nothing was
                    // selected or if it already fits entirely above the view bottom.
                    if (newIdx != -1
                        && (this.selectedIndex == -1 || (next = (Widget) elements.elementAt(newIdx)).y + next.getHeight() <= this.scrollY + scrollMargin)) {
                        this.selectedIndex = newIdx;
                        MainCanvas.resetTransition();
                    }
                }
                break;
            }
        }
    }

    public final int getViewportHeight() {
        return this.viewport.computeViewHeight();
    }

    /**
     * True when the selected widget overlaps the band from scrollY to scrollY plus the view
     * height. Example: y 90, height 20, scrollY 100 and view 200 give a bottom of 110, which is
     * past 100, so the widget counts as visible.
     */
    private boolean isSelectedVisible() {
        synchronized(elements) {
            return this.selectedIndex >= 0 &&
                    (((Widget)elements.elementAt(this.selectedIndex)).y + ((Widget)elements.elementAt(selectedIndex)).getHeight()) > scrollY &&
                    ((Widget)elements.elementAt(this.selectedIndex)).y < (scrollY + viewport.computeViewHeight());
        }
    }

    /**
     * Scans forward from selectedIndex + 1, so with nothing selected it starts at 0; null and
     * non-actionable elements are skipped, and -1 means none was found.
     */
    private int findNextVisible() {
        if (this.elements.size() > 0) {
            boolean ok = false;
            int i = this.selectedIndex + 1;
            synchronized(this.elements) {
                while(i < this.elements.size() && !ok) {
                    Widget w = (Widget)this.elements.elementAt(i);
                    if (w == null || !w.isActionable()) {
                        ++i;
                    } else {
                        ok = true;
                    }
                }
            }
            if (ok) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The two arguments are the top and height of a band; returns the first actionable element
     * overlapping that band, or -1.
     */
    private int findVisibleAt(int flags, int another) {
        if (this.elements.size() > 0) {
            boolean ok = false;
            int i = 0;
            synchronized(this.elements) {
                while(i < this.elements.size() && !ok) {
                    Widget w = (Widget)this.elements.elementAt(i);
                    if (w.y + w.getHeight() > flags && w.y < flags + another && w.isActionable()) {
                        ok = true;
                    } else {
                        ++i;
                    }
                }
            }
            if (ok) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans backward from selectedIndex - 1, so a selection at 0 or -1 gives -1.
     */
    private int findPrevVisible() {
        if (this.elements.size() > 0) {
            boolean ok = false;
            int i = selectedIndex - 1;
            synchronized(this.elements) {
                while(i >= 0 && !ok) {
                    Widget w = (Widget)elements.elementAt(i);
                    if (w == null || !w.isActionable()) {
                        --i;
                    } else {
                        ok = true;
                    }
                }
            }
            if (ok) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Like findVisibleAt but from the end. The for loop decrements once more after a match, and
     * the ++i undoes that: a match at 4 leaves i at 3, which becomes 4 again.
     */
    private int findLastVisibleAt(int flags, int another) {
        if (this.elements.size() > 0) {
            boolean ok = false;
            int i;
            synchronized(this.elements) {
                for (i = this.elements.size() - 1; i >= 0 && !ok; --i) {
                    Widget w = (Widget)this.elements.elementAt(i);
                    if (w.y + w.getHeight() > flags && w.y < flags + another && w.isActionable()) {
                        ok = true;
                    }
                }
                ++i;
            }
            if (ok) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Routes one input event and returns whether it was consumed. Exceptions are printed and the
     * result reached so far is returned.
     */
    public final boolean handleInput(InputEvent e) {
        boolean result = false;
        // This local shadows the field: drag clamping and the soft-key height come from the
        // current screen, not from the page's stored viewport.
        final Menu viewport = MainCanvas.getCurrentScreen();
        try {
            int newY;
            final int panelHeight = viewport.getSoftKeyHeight();
            // Converts screen y into content y by removing the soft-key panel height and adding
            // the scroll. Example: with e.actionOrY=100, a panel of 20 and scrollY=50, the result is 130.
            newY = e.actionOrY - panelHeight;
            newY += scrollY;
            int dir;
            switch (e.type) {
                case 1:// Navigation
                case 4: // CursorNav
                case 6: // Ctrl-Nav
                    if (selectedIndex < 0) {
                        return false;
                    }
                    // The selected widget gets the event first. The page moves only when that
                    // widget does not consume it. For these kinds, e.actionOrY carries a direction code,
                    // where 1 means up and 6 means down.
                    result = ((Widget)elements.elementAt(selectedIndex)).handleEvent(e);
                    if (!result) {
                        if (e.type == 1 || e.type == 4 || e.type == 6) {
                            result = true;
                            // Type 4 moves two steps per event; types 1 and 6 move one.
                            dir = (e.type == 4) ? 2 : 1;
                            for (int step = 0; step < dir; ++step) {
                                switch (e.actionOrY) {
                                    case 1:
                                        moveUp();
                                        break;
                                    case 6:
                                        moveDown();
                                        break;
                                    default:
                                        // Any other direction code leaves the event unconsumed so
                                        // the caller can handle it.
                                        result = false;
                                        break;
                                }
                            }
                        } else if (e.type == 3) {
                            if (e.actionOrY == 1 || e.actionOrY == 6) {
                                result = true;
                            }
                        }
                    }
                    break;
                case 3://KeyPress
                    if (selectedIndex < 0) {
                        return false;
                    }
                    result = ((Widget)elements.elementAt(selectedIndex)).handleEvent(e);
                    // The transition timer is reset after every key press, which restarts the hint
                    // timing that paint checks.
                    MainCanvas.resetTransition();
                    break;
                case 7: // PointerPress
                    // The press point is kept in screen coordinates, while the widget under it is
                    // found and called with the content y.
                    this.pressStartX = e.keyOrX;
                    this.pressStartY = e.actionOrY;
                    this.lastY = pressStartY;
                    this.lastX = pressStartX;
                    Widget elem = (Widget) findElementAt(e.keyOrX, newY);
                    if (elem != null && elem.isActionable()) {
                        selectedIndex = elements.indexOf(elem);
                        result = elem.handleEvent(new InputEvent(e.type, e.keyOrX, newY, e.timestamp));
                    }
                    break;
                case 8: // PointerDrag
                    // Without an earlier press the drag is swallowed. When the content fits in the
                    // view it is also swallowed, with no scrolling.
                    if (pressStartX >= 0 && pressStartY >= 0) {
                        if (contentHeight < viewport.computeViewHeight()) {
                            return true;
                        }
                        Widget el = (Widget) findElementAt(e.keyOrX, newY);
                        if (el != null && el.isActionable()) {
                            selectedIndex = elements.indexOf(el);
                            // Unlike press and release, the drag event reaches the widget with its
                            // screen y unchanged.
                            result = el.handleEvent(e);
                        }
                        if (!result) {
                            // Scrolls by the finger movement since the last drag step: pressStartY
                            // 200 and a current y of 170 add 30 to scrollY. The result is clamped,
                            // and pressStartY moves along so the next step counts only new
                            // movement.
                            scrollY += pressStartY - e.actionOrY;
                            if (scrollY < 0) {
                                scrollY = 0;
                            } else if (scrollY > contentHeight - viewport.computeViewHeight()) {
                                scrollY = contentHeight - viewport.computeViewHeight();
                            }
                            pressStartY = e.actionOrY;
                            result = true;
                        }
                    } else {
                        return true;
                    }
                    break;
                case 9:
                    Widget el = null;
                    // Type 9 reaches a widget only as a tap, meaning it lands within 4 px
                    // vertically and 10 px horizontally of the press point. The press state is
                    // cleared either way.
                    if (Math.abs(lastY - e.actionOrY) < 4 && Math.abs(lastX - e.keyOrX) < 10) {
                        el = (Widget) findElementAt(e.keyOrX, newY);
                    }
                    if (el != null) {
                        result = el.handleEvent(new InputEvent(e.type, e.keyOrX, newY, e.timestamp));
                    }
                    pressStartX = -1;
                    pressStartY = -1;
                    break;
                default:
                    // Any other event type goes to the selected widget, or returns false when
                    // nothing is selected.
                    if (selectedIndex < 0) {
                        return false;
                    }
                    result = ((Widget) elements.elementAt(selectedIndex)).handleEvent(e);
                    break;
            }
        } catch (Exception anEx) {
            anEx.printStackTrace();
        }
        return result;
    }

    /**
     * Places the elements in rows starting at (2, 2). bnh is the current row height, boundY the
     * row top and rightEdge the next x. Each widget is given its slot by setBounds and then
     * reports back its own y, height and right edge.
     */
    public final void layout() {
        int bnh;
        int boundY, rightEdge; // управляет размещением на строках
        rightEdge = boundY = 2;
        bnh = 0;
        try {
            synchronized(elements) {
                int elemSpacingVert = 0;
                int maxTop = 0;

                Enumeration en = elements.elements();

                while (en.hasMoreElements()) {
                    Widget component = (Widget) en.nextElement();
                    // A new row starts for a non-selectable widget, or when less than 10 px are
                    // left: with columnWidth 170 and rightEdge 165, 175 > 170 wraps.
                    if (!component.selectable || rightEdge + 10 > columnWidth) {
                        rightEdge = 2;
                        // Rows are 3 px apart, except that a ColorBlock follows the previous row
                        // directly; maxTop keeps the new row below the lowest bottom placed so
                        // far.
                        boundY += (bnh + (((component instanceof ColorBlock)) ? elemSpacingVert : 3));
                        if (boundY < maxTop) {
                            boundY = maxTop;
                        }
                        bnh = 0;
                    }

                    // A ColorBlock keeps the x it already has.
                    if (!(component instanceof ColorBlock)) {
                        component.x = rightEdge;
                    }
                    component.y = boundY;
                    component.updateFont();

                    int elW, elH;
                    component.setBounds(rightEdge, boundY, bnh, columnWidth);
                    elH = component.getContentHeight();
                    elW = component.getY();

                    // When the widget moved itself to another y, or is taller than the row, its
                    // height becomes the row height.
                    if ((boundY != elW) || (bnh < elH)) {
                        bnh = elH;
                    }

                    rightEdge = component.getRight();
                    boundY = elW;

                    if (elW + elH > maxTop) {
                        maxTop = boundY + elH;
                    }
                    if (boundY > maxTop) {
                        maxTop = boundY;
                    }
                }
                // The 3 px margin here matches the margin updateScroll uses.
                contentHeight = boundY + bnh + 3;
                layoutValid = true;
                // With nothing selected, the first actionable element is chosen; starting i at -1
                // makes the first candidate index 0.
                if (selectedIndex < 0) {
                    int idx = selectedIndex;
                    for (int i = idx; i < elements.size() - 1; i++) {
                        Widget cand = (Widget) elements.elementAt(i + 1);
                        if (cand.isActionable()) {
                            selectedIndex = i + 1;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Errors are shown to the user as a message as well as printed.
            MainCanvas.addMessage("Ошибка!", new StringBuffer().append("Ошибка в Page.prepare():\n").append(ex.toString()).toString(), (byte) 1);
        }
    }

    /**
     * Draws each element that straddles the view top, straddles the view bottom, or lies fully
     * inside the view. The selected element is drawn last with paintFocused so that it is on top.
     */
    public final void paint(final Graphics g) {
        final int vh = MainCanvas.animator.computeViewHeight();
        if (elements.size() > 0) {
            synchronized(elements) {
                Widget widget;
                for (int i = 0; i < this.elements.size(); ++i) {
                    if (i != selectedIndex) {
                        widget = (Widget) elements.elementAt(i);
                        if ((widget.y < scrollY) && ((widget.y + widget.getHeight()) > this.scrollY)
                                || (widget.y < (scrollY + vh))
                                && ((widget.y + widget.getHeight()) > (scrollY + vh))
                                || ((widget.y >= scrollY) && ((widget.y + widget.getHeight()) <= (scrollY + vh)))) {
                            widget.paint(g);
                        }
                    }
                }

                if (selectedIndex >= 0) {
                    widget = (Widget) elements.elementAt(selectedIndex);
                    if ((widget.y < scrollY) && ((widget.y + widget.getHeight()) > scrollY)
                            || (widget.y < (scrollY + vh))
                            && ((widget.y + widget.getHeight()) > (scrollY + vh))
                            || ((widget.y >= scrollY) && ((widget.y + widget.getHeight()) <= (scrollY + vh)))) {
                        widget.paintFocused(g);
                        // The hint is drawn only with no overlay shown and a transition time
                        // strictly between 0 and 3000.
                        if (!MainCanvas.overlayVisible && MainCanvas.transitionTime > 0L && MainCanvas.transitionTime < 3000L) {
                            widget.drawHint(g);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every widget gets onTimer; putting the call before || keeps it from being skipped once
     * result is true. The return value is true while any widget reports a change or the page is
     * still scrolling.
     */
    public final boolean animate(long elapsed) {
        boolean result = false;
        for (int i = 0; i < elements.size(); i++) {
            Widget w = (Widget) elements.elementAt(i);
            result = w.onTimer(elapsed) || result;
        }
        if (scrollVelocity > 0) {
            // Converts elapsed time into pixels and never moves past the remaining distance.
            // Example: with elapsed 50 and Keys.scrollSpeed 400, this gives 20 px.
            elapsed = elapsed * Keys.scrollSpeed / 1000;
            // Short frames can round down to 0 pixels, which leaves scrollVelocity unchanged for
            // that frame.
            elapsed = elapsed < scrollVelocity ? elapsed : scrollVelocity;
            scrollVelocity -= elapsed;
            scrollY += elapsed;
            if (scrollY + viewport.computeViewHeight() > contentHeight) {
                scrollY = contentHeight - viewport.computeViewHeight();
            }
            // When tracing is on, every scroll step writes scrollY into record 2 of the "Book"
            // store.
            if (traceEnabled) {
                RecordStorage.writeInt("Book", 2, scrollY);
            }
            return true;
        } else if (scrollVelocity < 0) {
            // Upward scrolling uses the same conversion, moves by at most the remaining distance
            // and stops at 0.
            elapsed = elapsed * Keys.scrollSpeed / 1000;
            elapsed = elapsed < -scrollVelocity ? elapsed : -scrollVelocity;
            scrollVelocity += elapsed;
            scrollY -= elapsed;
            if (scrollY < 0) {
                scrollY = 0;
            }
            if (traceEnabled) {
                RecordStorage.writeInt("Book", 2, scrollY);
            }
            return true;
        }
        return result;
    }
    /**
     * Coordinates are in content space; the first element in list order that contains the point
     * wins.
     */
    private Widget findElementAt(int cx, int cy) {
        for (int i = 0; i < elements.size(); ++i) {
            Widget item = (Widget) elements.elementAt(i);
            if (item.contains(cx, cy)) {
                return item;
            }
        }
        return null;
    }

    public final int getWidth() {
        return MainCanvas.width;
    }

    /**
     * Matches the columnWidth used by layout.
     */
    public final int getContentWidth() {
        return MainCanvas.width - 6;
    }

    public final int getPreferredHeight() {
        return -1;
    }

    // Заменить элемент страницы
    public final void replaceElement(Widget elem) {
        synchronized(elements) {
            for (int i = 0; i < elements.size(); ++i) {
                Widget last = (Widget) elements.elementAt(i);
                // Nested containers get the first chance to take the replacement; the first one
                // that accepts it ends the search after a relayout.
                if (last.replaceChild(elem)) {
                    layoutValid = false;
                    layout();
                    return;
                }
                // A top-level element with the same index is swapped for elem, and elem takes over
                // the old element's parent.
                if (last.index == elem.index) {
                    elements.setElementAt(elem, i);
                    elem.parent = last.parent;
                    if (i == selectedIndex && !elem.isActionable()) {
                        // When the replaced element was selected and the new one is not
                        // actionable, the search goes back from the previous index; for example,
                        // with selectedIndex 3 and element 2 actionable, the selection moves to 2.
                        int idx = selectedIndex;
                        if (selectedIndex > 0) {
                            --idx;
                        }
                        Widget next;
                        for (; idx >= 0; --idx) {
                            next = (Widget) elements.elementAt(idx);
                            if (next.isActionable()) {
                                selectedIndex = idx;
                                break;
                            }
                        }
                        next = (Widget) elements.elementAt(selectedIndex);
                        // If nothing earlier is actionable, the search continues forward from the
                        // current index.
                        if (!next.isActionable()) {
                            for (int i1 = selectedIndex + 1; i1 < elements.size(); ++i1) {
                                Widget cand = (Widget) elements.elementAt(i1);
                                if (cand.isActionable()) {
                                    selectedIndex = i1;
                                    break;
                                }
                            }
                        }
                    }
                    layoutValid = false;
                    layout();
                    return;
                }
            }
        }
    }

    /**
     * Clears the transition time, then shows the menu for the first top-level element whose index
     * equals anchor.id, making that element the anchor's owner. A match found inside a nested
     * container does not stop the outer loop.
     */
    public final void jumpToAnchor(MenuItem anchor) {
        MainCanvas.transitionTime = 0L;
        synchronized(elements) {
            for (int i = 0; i < elements.size(); ++i) {
                Widget item = (Widget) elements.elementAt(i);
                if (item.index == anchor.id) {
                    anchor.owner = item;
                    MainCanvas.animator.showMenu(anchor);
                    break;
                }
                if (item instanceof Container) {
                    ((Container) item).jumpToAnchor(anchor);
                }
            }
        }
    }

    public final String getTitle() {
        return title;
    }
}
