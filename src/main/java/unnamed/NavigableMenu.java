/*
 * Adds multi-level navigation to Menu over an array of pages indexed by page number, starting at
 * page 1. Entering an item pushes the current page and cursor onto history and the item onto path,
 * then loads the item's subPage; going back pops them and restores the page and cursor. process
 * first applies the step queued by the previous call, then calls Menu.process, whose result 2
 * queues entry and 3 queues a back step.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class NavigableMenu
extends Menu {
    private Vector[] pages;
    /**
     * Holds one pair of page and cursor per level entered; the seed pair 0, 0 keeps the root from
     * being popped.
     */
    private IntList history = new IntList(20);
    /**
     * Holds the items entered to reach each level, with null at the bottom for the root.
     */
    private Stack path = new Stack();
    public int depth;
    public int currentPage;
    int pendingBacks;
    public int action;
    /**
     * Until the constructor has finished, reset only clears the menu and leaves the navigation
     * state alone.
     */
    private boolean initialized = false;

    public NavigableMenu(Vector[] vectors) {
        this.pages = vectors;
        this.history.add(0);
        this.history.add(0);
        this.path.push(null);
        this.currentPage = 1;
        this.depth = 1;
        this.action = 0;
        this.pendingBacks = 0;
        super.loadPage(this.pages[this.currentPage]);
        this.initialized = true;
    }

    public final void reset() {
        super.clearMenu();
        if (!this.initialized) {
            return;
        }
        this.history.clear();
        this.history.add(0);
        this.history.add(0);
        this.path.removeAllElements();
        this.path.push(null);
        this.selectedObject = null;
        this.currentPage = 1;
        this.depth = 1;
        this.action = 0;
        this.pendingBacks = 0;
        super.loadPage(this.pages[this.currentPage]);
    }

    public final int getMaxIndex() {
        return this.maxIndex;
    }

    private void loadCurrent() {
        // An absent or empty page leaves nothing selected; otherwise the cursor is clamped to the
        // last item.
        if (this.pages[this.currentPage] == null || this.pages[this.currentPage].size() <= 0) {
            this.selectedObject = null;
            return;
        }
        if (this.cursor >= this.pages[this.currentPage].size()) {
            this.cursor = this.pages[this.currentPage].size() - 1;
        }
        this.selectedObject = this.pages[this.currentPage].elementAt(this.cursor);
    }

    public final int pageAt(int level) {
        // Ignores level and returns the page from the last pushed pair, i.e. the page the current
        // one was entered from.
        return this.history.values[this.history.size - 2];
    }

    public final int peekHistory(int level) {
        if (level == 0) {
            return this.cursor;
        }
        // Each level back lies two entries further down: level 1 reads values[size - 1], the
        // cursor saved when the current page was entered, and level 2 reads values[size - 3].
        return this.history.values[this.history.size - (level << 1) + 1];
    }

    public final Object getPathItem(int level) {
        if (level == 0) {
            return this.selectedObject;
        }
        // Level 1 is the item entered to reach the current page; at the root that is the null
        // seed.
        return this.path.elementAt(this.path.size() - level);
    }

    public final int process() {
        try {
            if (this.action == 1) {
                this.action = 0;
                Object item = this.pages[this.currentPage].elementAt(this.cursor);
                int target = item instanceof Item ? (int)((Item)item).subPage : ((Level)item).subPage;
                // A subPage of 0 or less means the item opens no page, and the queued entry is
                // simply dropped.
                if (target > 0) {
                    this.history.add(this.currentPage);
                    this.history.add(this.cursor);
                    this.path.addElement(item);
                    ++this.depth;
                    this.currentPage = target;
                    this.cursor = 0;
                    super.loadPage(this.pages[this.currentPage]);
                    this.loadCurrent();
                    // The new page is shown from its top, with lastIndex taken from the freshly
                    // loaded page.
                    super.scrollOffset = 0;
                    super.lastIndex = this.maxIndex;
                    super.updateScroll();
                }
            }
            // Performs the queued back step and one for each of pendingBacks. This lets several
            // levels be unwound within a single call.
            do {
                if (this.action == -1) {
                    this.action = 0;
                    // Requiring more than the seed pair means a back step at the root does
                    // nothing.
                    if (this.history.size > 2) {
                        --this.depth;
                        int previous = this.history.pop();
                        this.currentPage = this.history.pop();
                        this.path.pop();
                        super.loadPage(this.pages[this.currentPage]);
                        // A saved cursor outside 0..size falls back to the last item, and a value
                        // equal to size is clamped by loadCurrent.
                        this.cursor = previous >= 0 && previous <= this.pages[this.currentPage].size() ? previous : this.pages[this.currentPage].size() - 1;
                        this.loadCurrent();
                        super.scrollOffset = 0;
                        super.lastIndex = this.maxIndex;
                        super.updateScroll();
                    }
                }
                // Example: pendingBacks 2 with no action queued: the first pass queues a back, the
                // second performs it and queues another, and the third performs that, so two
                // levels are unwound.
                if (this.pendingBacks > 0) {
                    this.action = -1;
                    --this.pendingBacks;
                }
            } while (this.pendingBacks > 0 || this.action == -1);
            // Results 2 and 3 only queue their step, which runs at the start of the next call; 1
            // passes through and any other value gives 0.
            int result = super.process();
            if (result == 1) {
                return 1;
            }
            if (result == 2) {
                this.action = 1;
                return 2;
            }
            if (result != 3) {
                return 0;
            }
            this.action = -1;
            return 3;
        } catch (Exception e) {
            return 0;
        }
    }

    public final void drawMenu(BaseCanvas baseCanvas, Graphics graphics, int x, int y) {
        super.paintMenu(baseCanvas, graphics, x, -1, -1, y, -1);
    }
}
