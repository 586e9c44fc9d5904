/*
 * Lays out, paints and routes input for a fixed grid of child widgets read from a tagged binary
 * stream. load fills the cells row by row. setBounds then gives each cell a column slot and
 * records per-row heights, which paintCells and pointer handling both need, so it must run before
 * either. Child x positions are relative to the grid while y positions are absolute, so painting
 * translates by the grid's x and pointer events are shifted to match. Key input goes to the
 * selected cell first, and the grid moves the selection only when that cell declines and the key
 * is released.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

public final class GridContainer extends Widget implements Container {

    private int cols = 0;
    private int rows = 0;
    private int selectedCol = 0; // default selected column.
    private int selectedRow = 0;  // default selected row.
    /**
     * Fill colour for the grid and for each non-label cell's row strip; tag 54 in load replaces
     * it.
     */
    private int background = 14938111;
    /**
     * Row-major, sized [rows][cols] by load; empty slots stay null and every loop over it skips
     * them.
     */
    private Widget[][] cells;
    /**
     * One height per row, written by setBounds and read by pointer hit-testing and by paintCells.
     */
    private int[] rowHeights;
    /**
     * The action code of the last press, so a release is acted on only when it matches the key
     * pressed.
     */
    private int lastKey = 0;

    /**
     * Width starts from the parent, or the screen if there is none, and is then replaced for 128,
     * 176 and 240 pixel screens; other screen widths keep the inherited value. align 1 selects the
     * stretch layout in setBounds.
     */
    public GridContainer(Container parent) {
        this.parent = parent;
        this.width = parent != null ? parent.getWidth() : MainCanvas.width;
        align = 1;
        switch (MainCanvas.width) {
            case 128:
                width = 140;

                break;
            case 176:
                width = 168;

                break;
            case 240:
                width = 220;

                break;
        }
        x = 2;
    }

    public final void load(DataInputStream dis) {
        try {
            byte b;
            // Reads tag/value pairs until a zero tag; any exception, including the stream ending
            // early, stops reading and keeps whatever fields were already set.
            while ((b = dis.readByte()) != 0) {
                switch (b) {
                    case 49: {
                        cols = dis.readInt();

                        break;
                    }

                    case 50: {
                        rows = dis.readInt();

                        break;
                    }

                    case 51: {
                        width = dis.readInt();

                        break;
                    }

                    case 52:  //** Height 
                    {
                        height = dis.readInt();

                        break;
                    }

                    case 54: {
                        background = dis.readInt();
                        // This one colour value is swapped for palette colour 50 rather than used
                        // directly.
                        if (background == -16777216) {
                            background = Palette.color(50);
                        }

                        break;
                    }

                    case 63:  //** Index (id)
                    {
                        index = dis.readInt();

                        break;
                    }

                    case 23: { // Alignment(horizontal)
                        align = dis.readByte();

                        break;
                    }

                    case -123:  //** Cells
                    {
                        // The count is the number of children actually stored, filled row-major:
                        // with rows 2, cols 3 and a count of 4, row 0 gets three cells, row 1 gets
                        // one, and the other two slots stay null.
                        final short v = dis.readShort();
                        int totalWidgets = 0;
                        // The array takes rows and cols as read so far, so their tags must come
                        // before this one; if either is still 0 the array is empty and no child is
                        // read.
                        cells = new Widget[rows][cols];
                        rowHeights = new int[rows];
                        for (int y = 0; y < rows; y++) {
                            for (int x = 0; x < cols && totalWidgets < v; x++, totalWidgets++) {
                                cells[y][x] = Page.readElement(dis, this);
                            }
                        }

                        break;
                    }

                    default: {
                        skipParam(b, dis);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first, row-major search: a cell's own index is checked before its children, so the
     * first match in that order wins; any exception yields null.
     */
    public final Widget findById(int id) {
        try {
            for (int y = 0; y < rows; y++) {
                Widget w;
                for (int x = 0; x < cols; x++) {
                    w = cells[y][x];
                    if (w == null) {
                        continue;
                    }
                    if (w.index == id) {
                        return w;
                    }
                    if ((w instanceof Container)) {
                        final Widget ret = ((Container)w).findById(id);
                        if (ret != null) {
                            return ret;
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
        }
        return null;
    }

    public final String toString() {
        return "Grid with "+rows + " rows "+cols+" cols" ;
    }

    /**
     * Searches the same way as findById, and on a match sets the item's owner and opens its menu
     * at the centre of the matching cell.
     */
    public final void jumpToAnchor(final MenuItem item) {
        synchronized (cells) {
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    if (cells[y][x] == null) {
                        continue;
                    }
                    final Widget w = cells[y][x];
                    if (w.index == item.id) {
                        item.owner = w;
                        // Cell x is relative to the grid, so the grid's x is added; cell y is
                        // already absolute.
                        MainCanvas.animator.showMenuAt(item, this.x + w.x + w.getWidth() / 2,
                                w.y + w.getHeight() / 2);

                        // This leaves only the column loop, so later rows are still scanned.
                        break;
                    }
                    if ((w instanceof Container)) {
                        ((Container) w).jumpToAnchor(item);
                    }
                }
            }
        }
    }

    public static final int defaultItemHeight() {
        switch (MainCanvas.width) {
            case 176:
                return 43;
            case 240:
                return 46;
            default:
                return 38;
        }
    }

    /**
     * Needs cols > 0, since the width is divided by it. x2 is the right edge; step, the row
     * height so far, is not used. The loop's y is the row index and hides the field set just above.
     */
    public final void setBounds(int x1, int y1, int step, int x2) {
        y = y1;
        int height = 0;
        // Base column width: for x1 0, x2 150 and 3 columns each slot is 50 wide.
        int wcols = (x2 - x1) / cols;
        int elemWidth = 0;
        int rowHeight = 0;
        int maxW = 0;
        synchronized (cells) {
            for (int y = 0; y < cells.length; y++) {
                int xpos = 0;
                for (int x = 0; x < cells[y].length; x++) {
                    if (cells[y][x] == null) {
                        continue;
                    }
                    final Widget w = cells[y][x];
                    // xpos starts at 0 for each row, so a child's x is relative to the grid, while
                    // its y is absolute from y1 plus the rows above.
                    w.setBounds(xpos, y1 + height, 0, xpos + wcols);
                    elemWidth = w.getWidth();
                    xpos += elemWidth;
                    if (align == 1) { // Stretch
                        // In stretch mode a cell's unused width is carried to the next slot: with
                        // a 50 slot and a 40-wide cell, the next cell gets 60.
                        wcols += wcols - elemWidth;
                    }
                    else {
                        wcols = (x2 - x1) / cols;
                    }
                    // The 1 is taken off at every cell: two cells 20 high give max(0,20)-1 = 19,
                    // then max(19,20)-1 = 19.
                    rowHeight = Math.max(rowHeight, w.getHeight()) - 1;
                }
                maxW = Math.max(maxW, xpos);
                // The slot width goes back to the base at the start of each row, so carried width
                // never crosses rows.
                wcols = (x2 - x1) / cols;
                rowHeights[y] = rowHeight;
                height += rowHeight;
                rowHeight = 0;
            }
        }
        // Stretch mode shrinks the grid to its widest row; otherwise it fills the given span.
        if (align == 1) {
            this.width = maxW;
        } else {
            this.width = x2 - x1;
        }
        this.height = height;
        // Centres the grid in the screen width minus the scroll-down image's width.
        x = ((MainCanvas.width - MainCanvas.scrollDownImage.getWidth()) - this.width) >> 1;
    }

    public final void paint(Graphics graphics) {
        paintCells(graphics, false);
    }

    public final void paintFocused(Graphics graphics) {
        paintCells(graphics, true);
    }

    /**
     * Only the row is reset; the selected column is kept.
     */
    public final void selectFirstVisible() {
        selectedRow = 0;
    }

    public final void selectLastVisible() {
        // As above, only the row changes and the column is kept.
        selectedRow = cells.length - 1;
    }

    public final void refresh() {
        parent.refresh();
    }

    /** A grid has no close of its own: its parent closes. */
    public final void close() {
        parent.close();
    }

    /**
     * 
     * @param key the event to handle
     * @return false if ignored, true otherwise
     */
    public final boolean handleEvent(InputEvent key) {
        boolean result = false;
        // types 7 to 9 are handled as positions: actionOrY is the vertical coordinate and keyOrX
        // the horizontal one.
        if ((key.type >= 7) && (key.type <= 9)) {
            int xx = 0;
            int yy = 0;
            int f = 0;
            int width = 0;
            // Walks the row heights down from the grid's top; a point below every row leaves yy at
            // 0.
            for (int y = 0; y < rowHeights.length; y++) {
                // With this.y 100, heights {19,19} and a point at y 125: 25 < 19 fails, f becomes
                // 19, 25 < 38 holds, so row 1.
                if ((key.actionOrY - this.y) < (f + rowHeights[y])) {
                    yy = y;

                    break;
                }
                f += rowHeights[y];
            }
            // Empty cells are passed over, so a point right of every cell ends on the last cell.
            for (int x = 0; (x < cells[yy].length) && (cells[yy] != null); x++) {
                if (cells[yy][x] == null) {
                    continue;
                }
                xx = x;
                if ((key.keyOrX - this.x) < (width + cells[yy][xx].getWidth())) {
                    break;
                }
                width += cells[yy][xx].getWidth();
            }
            if ((xx >= 0) && (xx < cells[0].length)
                    && (yy >= 0) && (yy < cells.length)) {
                this.selectedCol = xx;
                this.selectedRow = yy;                
                Widget w = cells[selectedRow][selectedCol];
                if (w != null) {
                    // The child gets keyOrX relative to the grid, matching the translation in
                    // paintCells.
                    w.handleEvent(new InputEvent(key.type, key.keyOrX - x, key.actionOrY, key.timestamp));
                }
            }
        } else {
            // internal items handles event

            if (!cells[selectedRow][selectedCol].handleEvent(key)) {
                // internal item may ignore event; proceed it
                if (key.type == 1) { // ACTION DOWN
                    // Remember last key
                    lastKey = key.actionOrY;
                    // On press, UP or DOWN is reported handled without moving when a neighbouring
                    // row exists and the parent accepts the grid's top or bottom edge; the move
                    // itself happens on release.
                    if ((key.actionOrY == 1) // UP
                            && (selectedRow > 0)
                            && parent.hitTest(y, y)) {
                        result = true;
                    }
                    if ((key.actionOrY == 6) // this is DOWN Key
                            && (selectedRow < cells.length - 1)
                            && parent.hitTest(y + height, y + height)) {
                        result = true;
                    }
                }
                // A release that does not match the remembered press is ignored, even for the
                // digit key codes below.
                if (key.type == 3) { // ACTION UP
                    if (key.actionOrY != lastKey) {
                        return result;
                    }
                    // Clearing the remembered key means a second release of the same key does
                    // nothing.
                    lastKey = 0;
                    // keyOrX 52 is taken like LEFT; the move happens only into a non-null,
                    // actionable neighbour, and resetTransition restarts the hint timer used in
                    // paintCells.
                    if ((key.actionOrY == 2) // LEFT
                            || (key.keyOrX == 52)) {
                        if ((selectedCol > 0)
                                && (cells[selectedRow][selectedCol - 1] != null)
                                && cells[selectedRow][selectedCol - 1].isActionable()) {
                            selectedCol--;
                            result = true;
                            MainCanvas.resetTransition();
                        }
                    } else if ((key.actionOrY == 5) // RIGHT
                            || (key.keyOrX == 54)) {
                        if ((selectedCol < cells[selectedRow].length - 1)
                                && (cells[selectedRow][selectedCol + 1] != null)
                                && cells[selectedRow][selectedCol + 1].isActionable()) {
                            selectedCol++;
                            result = true;
                            MainCanvas.resetTransition();
                        }
                    } else if ((key.actionOrY == 6) // this is DOWN Key
                            || (key.keyOrX == 56)) {
                        if ((selectedRow < cells.length - 1)
                                && (cells[selectedRow + 1][selectedCol] != null)
                                && cells[selectedRow + 1][selectedCol].isActionable()) {
                            selectedRow++;
                            result = true;
                            MainCanvas.resetTransition();
                        }
                    } // DOWN Key
                    else if ((key.actionOrY == 1) // UP
                            || (key.keyOrX == 50)) {
                        // UP on release needs the cell above, in the same column, to exist and be
                        // actionable; empty or passive cells block the move.
                        if (selectedRow > 0) {
                            if (cells[selectedRow - 1][selectedCol] != null) {
                                if (cells[selectedRow - 1][selectedCol].isActionable()) {
                                    selectedRow--;
                                    result = true;
                                    MainCanvas.resetTransition();
                                }
                            }
                        }
                    }
                }
            } else {
                // The selected cell consumed the event, so the grid reports it handled without
                // moving.
                result = true;
            }
        }

        return result;
    }

    /**
     * Background fill uses the grid's absolute x and y; children are then drawn after translating
     * by x because their x is grid-relative.
     */
    private void paintCells(Graphics graphics, final boolean focus) {
        synchronized (cells) {
            graphics.setColor(background);            
            graphics.fillRect(x, y, width, height);
            graphics.translate(x, 0);

            for (int y = 0; y < cells.length; y++) {
                for (int x = 0; x < cells[y].length; x++) {
                    final Widget w;
                    if ((w = cells[y][x]) != null) {
                        // Label cells are painted over the grid background without their own row
                        // strip.
                        if (!(w instanceof LabelWidget)) {
                            graphics.setColor(background);
                            graphics.fillRect(w.x, w.y, w.getWidth(), rowHeights[y]);
                        }
                        // Only an actionable selected cell gets the focused look; a passive one
                        // paints normally.
                        if (focus && (selectedCol == x) && (selectedRow == y) && w.isActionable()) {
                            w.paintFocused(graphics);
                        } else {
                            w.paint(graphics);
                        }
                    }
                }
            }
            // A selected label cell cannot paint itself focused, so the grid draws an outline in
            // palette colour 50 and a frame in palette colour 22 around it.
            if (focus && (selectedCol >= 0) && (selectedRow >= 0) && (cells[selectedRow][selectedCol] instanceof LabelWidget)) {
                graphics.setColor(Palette.color(50));
                graphics.drawRect(cells[selectedRow][selectedCol].x,
                        cells[selectedRow][selectedCol].y,
                        cells[selectedRow][selectedCol].width - 1,
                        cells[selectedRow][selectedCol].height);
                Borders.drawFrame(graphics, cells[selectedRow][selectedCol].x,
                        cells[selectedRow][selectedCol].y,
                        cells[selectedRow][selectedCol].width,
                        cells[selectedRow][selectedCol].height + 1, Palette.color(22));
            }

            if (!MainCanvas.overlayVisible && focus) {
                // The selected cell's hint is shown only while no overlay is up and the transition
                // timer is between 0 and 3000 exclusive.
                if ((MainCanvas.transitionTime > 0) && (MainCanvas.transitionTime < 3000)) {
                    cells[selectedRow][selectedCol].drawHint(graphics);
                }
            }
            // Undoes the translation so the parent keeps drawing at its own offsets.
            graphics.translate(-x, 0);
        }

    }

    /**
     * A cell whose index matches replacement is replaced by it, and it gets this grid as parent.
     */
    public final boolean replaceChild(Widget replacement) {
        // Depth-first, row-major: a cell whose index matches is replaced in place, otherwise the
        // cell is asked to replace within its own children; the first success stops the search.
        boolean result = false;
        for (int y = 0; y < cells.length; y++) {
            for (int x = 0; x < cells[y].length; x++) {
                final Widget w;
                if ((w = cells[y][x]) == null) {
                    continue;
                }
                if (w.index == replacement.index) {
                    replacement.parent = this;
                    cells[y][x] = replacement;
                    return true;
                }
                if (w.replaceChild(replacement)) { // ищем контейнер рекурсивно, если не нашли, возвращаем false
                    return true;
                }
            }
        }
        return result;

    }

    /**
     * Writes only the non-null cells in row-major order; grid tags and empty-slot positions are
     * not written here.
     */
    public final void save(DataOutputStream stream) throws IOException {
        for (int y = 0; y < cells.length; y++) {
            for (int x = 0; x < cells[y].length; x++) {
                final Widget w;
                if ((w = cells[y][x]) != null) {
                    w.save(stream);
                }
            }
        }
    }

    public final void updateScroll(Widget widget) {
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Average column width, with 0 columns giving 0 rather than a division by zero.
     */
    public final int getContentWidth() {
        if (cols == 0) {
            return 0;
        }
        return width / cols;
    }

    /**
     * Always true, so the parent.hitTest checks in handleEvent behave as if every point were
     * inside.
     */
    public final boolean hitTest(int x, int y) {
        return true;
    }

    /**
     * Needs rows to be nonzero, since the height is divided by it.
     */
    public final int getPreferredHeight() {
        return height / rows;
    }

    /**
     * Children hold absolute y positions, so each is shifted with the grid; x needs no change
     * because it is grid-relative.
     */
    public final void moveY(int deltaY) {
        y += deltaY;
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                if (cells[i][j] != null) {
                    cells[i][j].moveY(deltaY);
                }
            }
        }
    }

    /**
     * The grid is actionable as soon as any one cell is.
     */
    public final boolean isActionable() {
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                if (cells[i][j] != null && cells[i][j].isActionable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Descends into a selected container cell; an index outside the array, or an unloaded grid,
     * gives null through the caught exception.
     */
    public final Widget getSelectedElement() {
        try {
            final Widget w = cells[selectedRow][selectedCol];
            if (w instanceof Container) {
                return ((Container) w).getSelectedElement();
            }
            return w;
        } catch (Exception e) {
            return null;
        }
    }
}
