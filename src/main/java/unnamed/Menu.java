package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scrolling list of Item or Level entries with a cursor. Rows are 20 pixels high; the screen that
 * owns the menu can draw parts itself through the BaseCanvas hooks.
 */
public class Menu {
    public Vector items;
    public int cursor;
    public Object selectedObject;
    /**
     * -1 means an empty or missing list.
     */
    public int maxIndex = -1;
    public int scrollOffset;
    public int lastIndex;
    public int originY = -1;
    public boolean rebuildRequested;
    private int rows = 5;

    public Menu() {
    }

    public final void loadPage(Vector vector) {
        this.items = vector;
        this.maxIndex = vector == null ? -1 : vector.size() - 1;
        // The cursor is kept; if it falls outside the list, nothing is selected.
        this.selectedObject = this.cursor >= 0 && this.cursor <= this.maxIndex ? vector.elementAt(this.cursor) : null;
    }

    // A page's list may be filled after it was loaded.
    private void countItems() {
        if (this.items != null) {
            this.maxIndex = this.items.size() - 1;
        }
    }

    public final void clearMenu() {
        this.items = null;
        this.maxIndex = -1;
        this.lastIndex = 0;
        this.cursor = 0;
        this.scrollOffset = 0;
        this.selectedObject = null;
    }

    /**
     * Keeps the cursor inside the window of visible rows, and the window inside the list that ends
     * at lastIndex.
     */
    public final void updateScroll() {
        if (this.cursor < this.scrollOffset) {
            this.scrollOffset = this.cursor;
        }
        if (this.cursor >= this.scrollOffset + this.rows) {
            this.scrollOffset = this.cursor - this.rows + 1;
        }
        // The window never runs past the end: with lastIndex 9 and 5 rows the top is at most 5.
        if (this.scrollOffset > this.lastIndex + 1 - this.rows) {
            this.scrollOffset = this.lastIndex + 1 - this.rows;
        }
        // A list shorter than the window gives a negative top, held at 0.
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }

    /**
     * Moves the cursor by step rows, wrapping at both ends.
     */
    public final void move(int step) {
        countItems();
        if (this.maxIndex < 0) {
            return;
        }
        // Adding maxIndex + 1 keeps the sum from going negative for step -1: with 4 items, 0 - 1 +
        // 4 = 3.
        this.cursor = (this.cursor + step + this.maxIndex + 1) % (this.maxIndex + 1);
        this.selectedObject = this.items.elementAt(this.cursor);
        this.lastIndex = this.maxIndex;
        updateScroll();
    }

    /**
     * One input step from the key state: 0 nothing, 1 cursor moved, 2 confirm, 3 back. Keys 0 and
     * 2 are up and down, 4 and 5 (fire, left soft key) confirm and 7 (right soft key) backs out.
     */
    public int process() {
        countItems();
        if (KeyState.keyPressed(0, true)) {
            move(-1);
            return 1;
        }
        if (KeyState.keyPressed(2, true)) {
            move(1);
            return 1;
        }
        if (KeyState.keyPressed(4, true) || KeyState.keyPressed(5, true)) {
            // Confirm on an empty list reports nothing.
            return this.maxIndex >= 0 ? 2 : 0;
        }
        return KeyState.keyPressed(7, true) ? 3 : 0;
    }

    /**
     * Number of rows drawn: at most the visible rows.
     */
    public final int pageCount() {
        // An empty list (maxIndex -1) draws 0 rows.
        return Math.min(this.rows, this.maxIndex + 1);
    }

    /**
     * Draws the visible rows, width pixels wide (-1: 180) and centred; x, y and the last argument
     * are -1 for the automatic position. The canvas hooks may draw everything, the background
     * panel, the title bar or single rows instead.
     */
    public final void paintMenu(BaseCanvas canvas, Graphics g, int rows, int x, int y, int width, int unused) {
        this.rows = rows;
        countItems();
        this.lastIndex = this.maxIndex;
        this.originY = -1;
        if (canvas.drawItems(g, this.items)) {
            return;
        }
        if (width < 0) {
            width = 180;
        }
        int count = pageCount();
        if (x < 0) {
            // The screen is 240 by 320; width 180 gives x 30.
            x = (240 - width) / 2;
        }
        if (y < 0) {
            // Five rows of 20 pixels give y (320 - 100) / 2 = 110.
            y = this.originY >= 0 ? this.originY : (320 - count * 20) / 2;
        }
        g.setClip(0, 0, 240, 320);
        if (canvas.keepBackground(g)) {
            GameUtil.drawFramedRect(g, x - 4, y - 4, width + 8, count * 20 + 8, GameUtil.menuBorderColors);
        }
        canvas.drawHeader(g, labelOf(this.selectedObject, true));
        for (int i = 0; i < count; i++) {
            int index = this.scrollOffset + i;
            int rowY = y + i * 20;
            Object item = this.items.elementAt(index);
            g.setClip(0, 0, 240, 320);
            // A rebuild request frames every row for one paint.
            if (index == this.cursor || this.rebuildRequested) {
                g.setColor(GameUtil.textColor);
                g.drawRect(x, rowY, width - 1, 19);
            }
            if (!canvas.drawItemRow(g, index, item, x + 4, rowY + 2)) {
                String label = labelOf(item, false);
                g.setColor(GameUtil.textColor);
                GameUtil.drawText(g, label, x + (width - GameUtil.textWidth(label)) / 2, rowY + 2);
            }
        }
        this.rebuildRequested = false;
        g.setClip(0, 0, 240, 320);
        g.setColor(GameUtil.textColor);
        if (this.scrollOffset > 0) {
            GameUtil.drawSlantedBar(g, x + width / 2, y - 6, 8, 8, 1);
        }
        // scrollOffset + count is the first row below the window; an arrow shows that hidden rows
        // remain.
        if (this.scrollOffset + count <= this.maxIndex) {
            GameUtil.drawSlantedBar(g, x + width / 2, y + count * 20 + 6, 8, 8, 2);
        }
    }

    // Row text: an Item's title (its label for the title bar) or a Level's shown name.
    private static String labelOf(Object item, boolean header) {
        String text = null;
        if (item instanceof Item) {
            text = header ? ((Item)item).label : ((Item)item).title;
        } else if (item instanceof Level) {
            text = ((Level)item).displayName;
        }
        return text == null ? "" : text;
    }
}
