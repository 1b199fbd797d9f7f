package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Static registry of the game data: cached images by key, named layouts and behaviours, the item
 * table with the party's inventory, the unit records and portrait frames of /property.bin, and the
 * global scripts of /event.bin with their event flags.
 * An image key maps to a path by turning its first '_' into '/': "system_4_12" is
 * /system/4_12.png, "mappic_3" is /mappic/3.png.
 */
public final class ResourceCache {
    private static Hashtable images = new Hashtable();
    private static Hashtable objects = new Hashtable();
    private static Item[] items = new Item[0];
    static byte[][] units = new byte[0][];
    private static Frame[] frames = new Frame[0];
    private static Object[][] scripts = new Object[0][];
    private static boolean[] flags = new boolean[0];

    private static String path(String key) {
        // A key with no '_' maps to /<key>.png.
        int i = key.indexOf('_');
        return "/" + (i < 0 ? key : key.substring(0, i) + "/" + key.substring(i + 1)) + ".png";
    }

    public static BitmapFont getFont(String key) {
        return key == null ? null : (BitmapFont) images.get(key);
    }

    // The whole image as one frame.
    public static void loadSingle(String key) {
        // A key loads only once; a later call with other frame or tile sizes gets the cached
        // image.
        if (!images.containsKey(key)) {
            images.put(key, new BitmapFont(path(key), 1));
        }
    }

    // Frames side by side (frames > 1) or stacked (frames < -1).
    public static void loadStrip(String key, int frames) {
        if (!images.containsKey(key)) {
            images.put(key, new BitmapFont(path(key), frames));
        }
    }

    // A grid of tileWidth x tileHeight tiles.
    public static void load(String key, int tileWidth, int tileHeight) {
        if (!images.containsKey(key)) {
            images.put(key, new BitmapFont(path(key), tileWidth, tileHeight));
        }
    }

    public static void store(Image image, String key) {
        // Replaces any image stored under the same key.
        images.put(key, new BitmapFont(image, 1));
    }

    public static void unload(String key) {
        if (key != null) {
            images.remove(key);
        }
    }

    public static void register(String name, Object value) {
        objects.put(name, value);
    }

    public static TileLayoutTable getPicture(String name) {
        return name == null ? null : (TileLayoutTable) objects.get(name);
    }

    public static Behavior getState(String name) {
        return name == null ? null : (Behavior) objects.get(name);
    }

    public static Frame getFrame(int id) {
        return id >= 0 && id < frames.length ? frames[id] : null;
    }

    public static Item getItem(int id) {
        // Id 0 is an empty slot and never an item; ids out of range also give null.
        return id > 0 && id < items.length ? items[id] : null;
    }

    /**
     * The items with the given ids (0 = empty slot, skipped), each opening page subPage.
     */
    public static void fillItems(short[] ids, Vector out, int subPage) {
        out.removeAllElements();
        for (int i = 0; i < ids.length; i++) {
            Item item = getItem(ids[i]);
            if (item != null) {
                // subPage is set on the shared Item, so the list filled last decides it.
                item.subPage = (byte) subPage;
                out.addElement(item);
            }
        }
    }

    /**
     * The owned items whose kind is one of kinds, in id order, each opening page subPage.
     */
    public static void fillFleeItems(short[] kinds, Vector out, int subPage) {
        out.removeAllElements();
        for (int id = 0; id < items.length; id++) {
            Item item = items[id];
            if (item == null || item.count <= 0) {
                continue;
            }
            for (int k = 0; k < kinds.length; k++) {
                if (item.kind == kinds[k]) {
                    item.subPage = (byte) subPage;
                    out.addElement(item);
                    break;
                }
            }
        }
    }

    public static void addItem(int id, int delta) {
        // The count never drops below 0; using more than is owned leaves 0.
        Item item = items[id];
        item.count += delta;
        if (item.count < 0) {
            item.count = 0;
        }
    }

    public static boolean hasItem(int id, int n) {
        return items[id].count >= n;
    }

    // An event counts as seen once its script has been fetched.
    public static boolean hasEvent(int n) {
        return flags[n];
    }

    public static Object[] getScript(int n) {
        if (n < 0 || n >= scripts.length) {
            return null;
        }
        // Fetching marks the event as seen, whether or not the script then runs.
        flags[n] = true;
        return scripts[n];
    }

    /**
     * /property.bin: the unit records (kept as bytes for new Level(id, enemy)) and the portrait
     * frames.
     */
    public static void readProps(DataInputStream in) {
        try {
            int n = in.readShort();
            byte[][] records = new byte[n][];
            int[] ids = new int[n];
            int size = 0;
            for (int i = 0; i < n; i++) {
                ids[i] = in.readShort();
                records[i] = new byte[in.readShort()];
                in.readFully(records[i]);
                // The table is sized by the highest id, not by the record count; unused ids stay
                // null.
                size = Math.max(size, ids[i] + 1);
            }
            units = new byte[size][];
            for (int i = 0; i < n; i++) {
                units[ids[i]] = records[i];
            }
            n = in.readShort();
            Frame[] read = new Frame[n];
            ids = new int[n];
            size = 0;
            for (int i = 0; i < n; i++) {
                ids[i] = in.readShort();
                int[] imageIds = new int[in.readByte()];
                for (int k = 0; k < imageIds.length; k++) {
                    imageIds[k] = in.readShort();
                }
                read[i] = new Frame(imageIds);
                size = Math.max(size, ids[i] + 1);
            }
            frames = new Frame[size];
            for (int i = 0; i < n; i++) {
                frames[ids[i]] = read[i];
            }
        } catch (Exception e) {
            ErrorLog.Fake(e);
        }
    }

    /**
     * /item.bin: the item table by id. Every count starts at 0.
     */
    public static void readItems(DataInputStream in) {
        try {
            int n = in.readShort();
            Item[] read = new Item[n];
            int size = 0;
            for (int i = 0; i < n; i++) {
                int id = in.readShort();
                byte kind = in.readByte();
                String title = in.readUTF();
                String label = in.readUTF();
                // Java evaluates arguments left to right, so the two short lists are read in file
                // order.
                read[i] = new Item(id, kind, title, label, 0, readShorts(in), readShorts(in));
                size = Math.max(size, id + 1);
            }
            items = new Item[size];
            for (int i = 0; i < n; i++) {
                // Each item sits at its own id.
                items[read[i].id] = read[i];
            }
        } catch (Exception e) {
            ErrorLog.Fake(e);
        }
    }

    // A byte count, then that many shorts.
    static short[] readShorts(DataInputStream in) throws IOException {
        // The count is read as a signed byte.
        short[] values = new short[in.readByte()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /**
     * /event.bin: the global scripts 0..n-1, each a list of commands {name, args...}. All event
     * flags start cleared.
     */
    public static void readEvents(DataInputStream in) throws IOException {
        int n = in.readShort();
        scripts = new Object[n][];
        for (int i = 0; i < n; i++) {
            Object[] commands = new Object[in.readShort()];
            for (int c = 0; c < commands.length; c++) {
                String[] words = new String[in.readByte()];
                for (int w = 0; w < words.length; w++) {
                    words[w] = in.readUTF();
                }
                commands[c] = words;
            }
            scripts[i] = commands;
        }
        // Sized to the script count, so the flags reset whenever /event.bin is read.
        flags = new boolean[n];
    }

    // The inventory: owned and equipped count of every item.
    public static void writeEntries(DataOutputStream out) throws IOException {
        // One pair for every id, 0 for unused ones, so readEntries matches them by position.
        out.writeShort(items.length);
        for (int id = 0; id < items.length; id++) {
            out.writeShort(items[id] == null ? 0 : items[id].count);
            out.writeShort(items[id] == null ? 0 : items[id].usedCount);
        }
    }

    public static void readEntries(DataInputStream in) throws IOException {
        int n = in.readShort();
        for (int id = 0; id < n; id++) {
            int count = in.readShort();
            int used = in.readShort();
            // Pairs for ids without an item are still read, which keeps the stream aligned.
            if (items[id] != null) {
                items[id].count = count;
                items[id].usedCount = used;
            }
        }
    }

    public static void writeFlags(DataOutputStream out) throws IOException {
        out.writeShort(flags.length);
        for (int i = 0; i < flags.length; i++) {
            out.writeBoolean(flags[i]);
        }
    }

    public static void readFlags(DataInputStream in) throws IOException {
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            // n comes from the save and must not exceed the script count read from /event.bin.
            flags[i] = in.readBoolean();
        }
    }
}
