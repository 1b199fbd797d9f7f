/*
 * Stores ints in an array that grows when full; add appends, pop removes the last, and clear
 * empties the list while keeping the array.
 */
package unnamed;

/**
 * Growable list of ints. values holds the elements below size.
 */
public final class IntList {
    public int[] values;
    public int size;

    public IntList(int capacity) {
        this.values = new int[capacity];
    }

    public final void add(int value) {
        if (this.size == this.values.length) {
            // Doubling plus one lets a zero-capacity list grow: 0 becomes 1, then 3, then 7.
            int[] grown = new int[this.values.length * 2 + 1];
            System.arraycopy(this.values, 0, grown, 0, this.size);
            this.values = grown;
        }
        this.values[this.size++] = value;
    }

    public final int pop() {
        return this.values[--this.size];
    }

    public final void clear() {
        this.size = 0;
    }
}
