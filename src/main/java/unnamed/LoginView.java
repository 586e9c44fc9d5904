/*
 * Shows a prepared Page as a session screen. It lays the page out on construction if needed and
 * paints it under the header, shifted by its scroll offset. Input goes to the page's root menu
 * while that menu is expanded, and to the page otherwise. Back and menu keys move the selection
 * down and up, and both return false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

public final class LoginView extends SessionView {

  private Page view;

  public LoginView(Page view) {
    this.view = view;
    if (!this.view.layoutValid) {
      this.view.layout();
    }
  }

  public final MenuItem getMenu() {
    return view!=null? view.root: null;
  }

  public final Page getView() {
    return view;
  }


  public final void paint(Graphics g) {
    g.setColor(view.background);
    g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
    Borders.drawTop(g);
    // The page starts below the header, plus the top bar unless compact mode is on.
    int offs = (Menu.isCompact()? 0: MainCanvas.topBarImage.getHeight()) + MainCanvas.headerImage.getHeight();
    int hgt = MainCanvas.height;
    int dy = -view.scrollY;
    g.setClip(0, offs, MainCanvas.width, hgt);
    // Shifts by the offset minus scrollY. The shift is undone afterward so the bottom border,
    // scrollbar and overlay paint in screen coordinates.
    g.translate(0, offs + dy);
    view.paint(g);
    g.translate(0, -offs -dy);
    Borders.drawBottom(g);
    MainCanvas.getCurrentScreen().paintScrollbar(g);
    drawOverlay(g);
  }

  public final boolean handleInput(InputEvent ev) {
    if (view != null && view.root != null && view.root.expanded) {
      return view.root.handleEvent(ev);
    }
    return view.handleInput(ev);
  }

  public final boolean onBack() {
    view.moveDown();
    return false;
  }

  public final boolean onMenu() {
    view.moveUp();
    return false;
  }

}
