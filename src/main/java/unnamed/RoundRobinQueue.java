/*
 * Holds objects in a Vector that can be drained first-in first-out with poll or cycled through
 * endlessly with next, whose cursor is kept on the same item when poll removes from the front.
 */
package unnamed;

import java.util.Vector;

public final class RoundRobinQueue {
    Vector items = new Vector();
    private int cursor;

    public RoundRobinQueue(int capacity) {
    }

    public RoundRobinQueue(Object[] initial) {
        for (int i = 0; i < initial.length; i++) {
            this.items.addElement(initial[i]);
        }
    }

    public RoundRobinQueue() {
    }

    public final void add(Object item) {
        this.items.addElement(item);
    }

    public final Object poll() {
        if (this.items.isEmpty()) {
            return null;
        }
        Object result = this.items.elementAt(0);
        this.items.removeElementAt(0);
        // Removing the head shifts every item down by one, so the cursor moves back to stay on the
        // same item.
        if (this.cursor > 0) {
            --this.cursor;
        }
        return result;
    }

    public final Object itemAt(int index) {
        // The index wraps, e.g. index 5 of 3 items returns item 2.
        return this.items.elementAt(index % this.items.size());
    }

    public final void clear() {
        this.items.removeAllElements();
        this.cursor = 0;
    }

    public final Object next() {
        Object result = this.items.elementAt(this.cursor);
        // The cursor wraps to 0 after the last item.
        this.cursor = (this.cursor + 1) % this.items.size();
        if (this.cursor > this.items.size() - 1) {
            this.cursor = 0;
        }
        return result;
    }
}
