/*
 * Provides the base for full-screen menus: it turns key events into soft-key, digit and direction
 * callbacks that subclasses override, and it paints the shared scrollbar and bottom soft-key bar.
 * The compact flag, the dirty flag, status text, status code and cancel mode are static, so every
 * menu shares them. viewHeight and softKeyHeight belong to each instance and are recomputed when
 * compact mode changes. While the active title is expanded, it receives all events and the
 * soft-key labels switch to their selection variants.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

public abstract class Menu implements ListEntry {

  public static final MenuItem rootTitle = new MenuItem("Главное меню",
      Packet.command((short) 8));
  /**
   * Set after every handled key, by reset, and by the status setters; all menus share it.
   */
  public static volatile boolean dirty = true;
  public static volatile boolean compact = false;
  protected MenuItem activeTitle;
  protected MenuItem fixedTitle;
  protected volatile int softKeyHeight = 0;
  protected volatile int viewHeight = MainCanvas.height;

  private static String statusText = "";
  private static int statusCode = -1;
  public static boolean cancelMode = false;

  // used for navigation
  public Menu parent = null;

  // index of focused element
  protected int focusIndex = -1;

  public int totalSize;
  public MenuItem selectedItem = null;

  public static void reset() {
    statusText = "";
    statusCode = -1;
    cancelMode = false;
    dirty = true;
  }

  public boolean onTimer(long time) {
    return false;
  }

  public int getSoftKeyHeight() {
    return softKeyHeight;
  }

  public static boolean isCompact() {
    return compact;
  }

  protected final void setCompact(boolean value) {
    compact = value;
    // compact is shared, but only this instance's heights are recomputed here; other menus keep
    // their old values until computeViewHeight runs on them.
    viewHeight = computeViewHeight();
    softKeyHeight = computeSoftKeyHeight();
  }

  public int computeSoftKeyHeight() {
    if (compact) {
      return 0;
    }
    return MainCanvas.topBarImage.getHeight();
  }

  public static int getAvailableHeight() {
    // Falls back to the current font height when no bottom bar image is loaded; e.g. screen height
    // 320 with a 30-pixel bar gives 290, or 320 in compact mode.
    final int bottomHeight = (MainCanvas.bottomBarImage != null)
        ? MainCanvas.bottomBarImage.getHeight()
        : MainCanvas.currentFontHeight();

    return compact
        ? MainCanvas.height
        : MainCanvas.height - bottomHeight;
  }

  public int computeViewHeight() {
    // Also stores the result in viewHeight: height 320, a 30-pixel bottom bar and a 25-pixel top
    // bar give 320 - 30 - 25 = 265, while compact mode gives the full 320.
    viewHeight = compact
        ? MainCanvas.height
        : getAvailableHeight() - computeSoftKeyHeight();
    return viewHeight;
  }

  public final boolean isInside(int x, int y) {
    if (compact) {
      // Only the left edge and the lower limit are tested, so any point with x above 0 and y below
      // that limit counts as inside.
      if (x > 0 && y < MainCanvas.height) {
        return true;
      }
    } else {
      if (x > 0 && y < getAvailableHeight() - computeSoftKeyHeight()) {
        return true;
      }
    }
    return false;
  }

  protected String getStatusText() {
    return Keys.appName;
  }

  /**
   * An expanded title takes every event. Otherwise types 3 to 5 are always consumed by the key
   * handler.
   */
  public boolean handleEvent(InputEvent event) {
    if (hasSelection()) {
      return activeTitle.handleEvent(event);
    }
    boolean status = false;
    switch (event.type) {
      case 3:
      case 4:
      case 5:
        handleKey(event.keyOrX, event.actionOrY);
        status = true;
        break;
    }
    return status;
  }

  public final boolean hasSelection() {
    if (activeTitle != null && activeTitle.expanded) {
      return true;
    }
    return false;
  }

  public final void clearSelection() {
    if (activeTitle != null) {
      activeTitle.expanded = false;
    }
  }

  protected final void handleKey(int key, int eventType) {
    // Soft keys are compared first because their codes are fields and cannot be switch cases.
    // Codes 48 to 57 are the MIDP keypad codes for 0 to 9, and 0 toggles compact mode.
    if (key == Keys.leftSoftKey) {
      onLeftSoftKey();
    } else if (key == Keys.rightSoftKey) {
      onRightSoftKey();
    } else {
      switch (key) {
        case 48:
          setCompact(!compact);
          break;
        case 49:
          onKey1();
          break;
        case 50:
          onKey2();
          break;
        case 51:
          onKey3();
          break;
        case 52:
          onKey4();
          break;
        case 53:
          onKey5();
          break;
        case 54:
          onKey6();
          break;
        case 55:
          onKey7();
          break;
        case 56:
          onKey8();
          break;
        case 57:
          onKey9();
          break;
        default:
          // Any other key falls back to the event's action value; values other than 1, 2, 5 and 6
          // are ignored.
          switch (eventType) {
            case 1:
              onActionCode1();
              break;
            case 2:
              onActionCode2();
              break;
            case 5:
              onActionCode5();
              break;
            case 6:
              onActionCode6();
              break;
          }
      }
    }
    // Set whatever the key did, including keys that matched nothing.
    dirty = true;
  }

  protected void onKey1() {
  }

  protected void onKey2() {
  }

  protected void onKey3() {
  }

  protected void onKey4() {
  }

  protected void onKey5() {
  }

  protected void onKey6() {
  }

  protected void onKey7() {
  }

  protected void onKey8() {
  }

  protected void onKey9() {
  }

  protected void onKey0() {
  }

  protected void onActionCode1() {
  }

  protected void onActionCode6() {
  }

  protected void onActionCode2() {
  }

  protected void onActionCode5() {
  }

  public void onLeftSoftKey() {
  }

  public abstract void paint(Graphics g);
  public abstract int getItemCount();
  protected abstract MenuItem createTitle();

  public void onShow() {
  }

  public void onHide() {
  }

  public void resetTitle() {
    // A fixed title is reused; otherwise each call creates a new title.
    if (fixedTitle != null) {
      activeTitle = fixedTitle;
    } else {
      activeTitle = createTitle();
    }
  }

  public void handleCommand(Page page) {
  }

  protected static int getRightSoftKeyX() {
    return MainCanvas.width - MainCanvas.scrollTrackImage.getWidth();
  }

  public void onRightSoftKey() {
  }

  public MenuItem getActiveTitle() {
    return activeTitle;
  }

  public final void paintScrollbar(Graphics g) {
    if (MainCanvas.scrollTrackImage == null
        || MainCanvas.scrollUpImage == null
        || MainCanvas.scrollDownImage == null) {
      return;
    }

    int scrollHeight = getScrollThumbHeight();
    // The thumb is at least 15 pixels tall and is drawn as two gradient halves with mirrored
    // colours; e.g. height 15 gives two 7-pixel halves.
    if (scrollHeight < 15) {
      scrollHeight = 15;
    }
    int scrollY = getScrollThumbY();
    int scrollx = MainCanvas.width - MainCanvas.scrollTrackImage.getWidth();
    int scrollWidth = MainCanvas.width - scrollx;

    g.setColor(Palette.color(54));
    g.fillRect(scrollx, 0, scrollWidth, MainCanvas.height);

    // draw scroller
    int barWidth = MainCanvas.scrollUpImage.getWidth();
    int halfHeight = scrollHeight >> 1;
    MainCanvas.drawGradient(g, scrollx, scrollY,
        barWidth, halfHeight, 1, halfHeight, 13781576, 13936807);
    MainCanvas.drawGradient(g, scrollx, scrollY + halfHeight,
        barWidth, halfHeight, 1, halfHeight, 13936807, 13781576);
  }

  public int getScrollableHeight() {
    return 0;
  }

  protected int getScrollThumbY() {
    if (getViewHeight() <= 0) {
      return 0;
    }
    else {
      // Maps the scrolled amount onto the track: scrollable height 300, thumb 50 and view 200 give
      // 300 * 50 / 200 = 75.
      return getScrollableHeight() * getScrollThumbHeight()
          / computeViewHeight();
    }
  }

  protected final int getScrollThumbHeight() {
    computeViewHeight();
    // getViewHeight can be overridden to exceed viewHeight, and then the thumb shrinks in
    // proportion, e.g. 200 * 200 / 800 = 50; with the base getViewHeight the two are equal and the
    // thumb fills the view.
    if (getViewHeight() > viewHeight) {
      return viewHeight * viewHeight / getViewHeight();
    }
    else {
      return viewHeight;
    }
  }

  protected final void paintSoftKeys(Graphics g) {
    // The bar is skipped in compact mode unless a title is expanded; an expanded title is first
    // painted over a fresh background.
    if (!compact || hasSelection()) {
      if (hasSelection()) {
        MainCanvas.drawBackground(g);
        activeTitle.paint(g);
      }
      MainCanvas.drawBottomBar(g,
          getLeftLabel(), getRightLabel(), compact, statusCode, statusText,
          cancelMode);
    }
  }

  public String getLeftLabel() {
    if (!hasSelection()) {
      return "Меню";
    }
    return "Выбрать";
  }

  public String getRightLabel() {
    String rd = "Назад";
    if (!hasSelection() && !cancelMode) {
      return rd;
    }
    return "Отмена";
  }

  public static void setStatusText(String statusText) {
    // Text is stored only in cancel mode, and a status code sent outside cancel mode resets the
    // code to -1.
    if (cancelMode) {
      Menu.statusText = statusText;
      dirty = true;
    }
  }

  public static void setStatusCode(int statusCode) {
    if (cancelMode) {
      Menu.statusCode = statusCode;
      dirty = true;
    }
    else {
      Menu.statusCode = -1;
    }
  }

  protected final void scrollToRatio(int ratio) {
    // Scales the ratio by the proportion of getViewHeight to viewHeight before setting the
    // position.
    setScrollPosition(getViewHeight() * ratio / viewHeight);
  }

  protected abstract void setScrollPosition(int pos);

  public int getViewHeight() {
    return viewHeight;
  }
}
