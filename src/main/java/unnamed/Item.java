/*
 * Holds the fields of one list entry for other code to read and change; it has no behavior of its
 * own.
 */
package unnamed;

public final class Item {
    public int id;
    public byte kind;
    public String title;
    public String label;
    public int count;
    public short[] xs;
    public short[] ys;
    public byte flagA;
    public byte flagB;
    public byte flagC;
    // Menu page opened when the entry is chosen (0 = none), and how many the party has equipped.
    public byte subPage;
    public int usedCount;

    /**
     * Keeps references to the given arrays; the three flag bytes, subPage and usedCount stay 0.
     */
    public Item(int id, byte kind, String title, String label, int count, short[] xs, short[] ys) {
        this.id = id;
        this.kind = kind;
        this.title = title;
        this.label = label;
        this.count = count;
        this.xs = xs;
        this.ys = ys;
    }

    /**
     * Leaves every field zero or null.
     */
    public Item() {
        this.id = 0;
        this.kind = 0;
        this.title = null;
        this.label = null;
        this.count = 0;
        this.xs = null;
        this.ys = null;
    }
}
