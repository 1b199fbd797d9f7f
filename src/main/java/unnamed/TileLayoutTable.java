/*
 * Fills a table of seven-entry short descriptors for one of six fixed layout names and looks them
 * up by two numbers. Each descriptor is filed under its first entry times 100 plus its second, and
 * get rebuilds that same number from a direction and state. Sets built for names starting with 1
 * hold four descriptors, and those for names starting with 4 hold eight. An unknown name leaves
 * the table empty, so every get returns null.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Table of tile descriptors for a named layout.
 *
 * Each descriptor is a short[7]; its first two entries form the
 * lookup key (first * 100 + second).
 */
public final class TileLayoutTable {
    Hashtable layouts;
    public String name;

    public TileLayoutTable(String name) {
        this.layouts = new Hashtable();
        try {
            this.name = name;
            // Names are compared by reference, so a set is chosen only when the caller passes one
            // of these same string constants.
            if (name == "1*1*1") {
                register(new short[]{0, 0, 1, 0, 0, 0, 0});
                register(new short[]{1, 0, 1, 0, 0, 0, 0});
                register(new short[]{2, 0, 1, 0, 0, 0, 0});
                register(new short[]{3, 0, 1, 0, 0, 0, 0});
            } else if (name == "1*2*2") {
                register(new short[]{0, 0, 2, 0, 0, 0, 0});
                register(new short[]{1, 0, 2, 0, 0, 0, 0});
                register(new short[]{2, 0, 2, 0, 0, 0, 0});
                register(new short[]{3, 0, 2, 0, 0, 0, 0});
            } else if (name == "4*1*1") {
                // Here the fourth entry counts up by 1 with the first entry; in 4*2*2 it steps by
                // 2, in 4*2*3 by 3, and in 4*2*4 by 4.
                register(new short[]{0, 0, 1, 0, 0, 0, 0});
                register(new short[]{1, 0, 1, 1, 0, 0, 0});
                register(new short[]{2, 0, 1, 2, 0, 0, 0});
                register(new short[]{3, 0, 1, 3, 0, 0, 0});
            } else if (name == "4*2*2") {
                register(new short[]{0, 0, 2, 0, 0, 0, 0});
                register(new short[]{1, 0, 2, 2, 0, 0, 0});
                register(new short[]{2, 0, 2, 4, 0, 0, 0});
                register(new short[]{3, 0, 2, 6, 0, 0, 0});
                register(new short[]{0, 1, 2, 0, 0, 0, 0});
                register(new short[]{1, 1, 2, 2, 0, 0, 0});
                register(new short[]{2, 1, 2, 4, 0, 0, 0});
                register(new short[]{3, 1, 2, 6, 0, 0, 0});
            } else if (name == "4*2*3") {
                register(new short[]{0, 0, 1, 0, 0, 0, 0});
                register(new short[]{1, 0, 1, 3, 0, 0, 0});
                register(new short[]{2, 0, 1, 6, 0, 0, 0});
                register(new short[]{3, 0, 1, 9, 0, 0, 0});
                // In this set, second-row descriptors carry the first-row fourth entry plus 1 and
                // have 2 as their third entry.
                register(new short[]{0, 1, 2, 1, 0, 0, 0});
                register(new short[]{1, 1, 2, 4, 0, 0, 0});
                register(new short[]{2, 1, 2, 7, 0, 0, 0});
                register(new short[]{3, 1, 2, 10, 0, 0, 0});
            } else if (name == "4*2*4") {
                register(new short[]{0, 0, 1, 0, 0, 0, 0});
                register(new short[]{1, 0, 1, 4, 0, 0, 0});
                register(new short[]{2, 0, 1, 8, 0, 0, 0});
                register(new short[]{3, 0, 1, 12, 0, 0, 0});
                register(new short[]{0, 1, 4, 0, 0, 0, 0});
                register(new short[]{1, 1, 4, 4, 0, 0, 0});
                register(new short[]{2, 1, 4, 8, 0, 0, 0});
                register(new short[]{3, 1, 4, 12, 0, 0, 0});
            }
        } catch (Exception ex) {
            ErrorLog.Fake(ex);
        }
    }

    // The descriptor for facing dir in animation state s, or null when the layout has none.
    public final short[] get(int dir, int s) {
        // Example: in 4*2*3, dir 2 and s 1 give key 201, which returns {2, 1, 2, 7, 0, 0, 0}.
        return (short[]) this.layouts.get(new IntKey(dir * 100 + s));
    }

    private void register(short[] tile) {
        // Keys stay distinct only while the second entry is below 100. A descriptor with the same
        // first two entries replaces the earlier one.
        IntKey key = new IntKey(tile[0] * 100 + tile[1]);
        this.layouts.put(key, tile);
    }
}
