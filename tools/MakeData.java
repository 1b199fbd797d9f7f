/*
 * Generates the game's binary data files, flat-colour placeholder PNGs and one-note MIDI tunes
 * under a resources folder given relative to the working directory. main calls one writer per
 * resource group in turn, and the first IOException ends the run with the earlier files already on
 * disk. Most writers pass a lambda to file, which opens a DataOutputStream on the target and
 * closes it afterwards; records that need a byte-length prefix are first rendered by bytes. All
 * numbers go out big-endian, and every string goes out through writeUTF as a two-byte length
 * followed by modified UTF-8. Images are painted with Java2D and saved through ImageIO.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

// Writes the game data and the blank placeholder images into src/main/resources.
// Run from the project root: java tools/MakeData.java
public class MakeData {
    /**
     * The path is relative, so the files reach the project's resources only when the JVM runs from
     * the project root.
     */
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        setPrm();
        properties();
        items();
        events();
        scenes();
        maps();
        help();
        news();
        images();
        music();
    }

    /**
     * A custom interface because the java.util.function types cannot throw the checked IOException
     * that every DataOutputStream write declares.
     */
    interface Body {
        void write(DataOutputStream d) throws IOException;
    }

    /**
     * getParentFile is never null here because every name is resolved under OUT, and mkdirs
     * creates nested folders such as music or system; try-with-resources closes the file even if
     * body throws, which can leave a partly written file.
     */
    static void file(String name, Body body) throws IOException {
        File f = new File(OUT, name);
        f.getParentFile().mkdirs();
        try (DataOutputStream d = new DataOutputStream(new FileOutputStream(f))) {
            body.write(d);
        }
    }

    /**
     * The stream is never closed, and nothing is lost, because DataOutputStream passes each write
     * straight through to the byte array.
     */
    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        body.write(new DataOutputStream(b));
        return b.toByteArray();
    }

    // set.prm, field by field in the order GameScreen.loadData reads it
    static void setPrm() throws IOException {
        // Every value is positional and untagged, so adding, removing or resizing one field
        // (writeByte to writeShort, say) shifts every later field for the reader.
        file("set.prm", d -> {
            int[] hpGrowth = {8, 6, 5}, mpGrowth = {2, 4, 3};
            for (int g : hpGrowth) d.writeByte(g);
            for (int g : mpGrowth) d.writeByte(g);
            d.writeByte(0);
            d.writeByte(10);             // enemy flee %
            d.writeInt(0xFFFFFF);        // title-menu arrow colour
            d.writeByte(50);             // player flee threshold
            // Each of these characters is above U+07FF and takes three bytes, so a two-character
            // name is written as 2 + 6 = 8 bytes.
            for (String s : new String[]{"\u6B66\u5668", "\u9632\u5177", "\u5934\u76D4", "\u978B\u5B50", "\u9970\u54C1"})
                d.writeUTF(s);           // equipment slot names
            d.writeUTF("4*2*2");         // player layout
            d.writeInt(0xFFFFFF);
            d.writeInt(0x203060);
            d.writeInt(0x000000);        // frame palette
            d.writeInt(0xFFFFFF);        // text
            d.writeInt(0xFFFF00);        // highlight
            d.writeInt(0x808080);        // border
            d.writeByte(0);
            d.writeUTF("\u6CD5\u672F");  // magic label
            // An empty string still occupies two bytes, a zero length, so it keeps the position of
            // the following fields.
            d.writeUTF("");
            d.writeUTF("");
            d.writeByte(6);              // encounter steps
            d.writeByte(6);
            d.writeByte(10);             // battle stagger
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(1);             // title arrows
            d.writeByte(30);             // dialog default
            d.writeByte(16);             // player sprite size
            d.writeByte(1);              // battle portraits
            d.writeByte(4);              // loading frames
            d.writeByte(0);
            d.writeByte(99);
            d.writeInt(1);
            d.writeInt(10);
            d.writeInt(20);              // level cost coefficients
            d.writeInt(0xFFFFFF);        // news text
            for (int g : new int[]{2, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 2}) d.writeByte(g);
            d.writeInt(0);
            d.writeInt(0);
            d.writeInt(0);
            d.writeByte(16);             // tile size
            d.writeByte(5);              // level gap
            d.writeByte(1);              // level-up rewards
            d.writeByte(3);
            d.writeByte(1);
            d.writeByte(1);
            d.writeByte(1);              // at level 3 member 1 gets item 1
            // Eighteen strings are written with no count in front, so the empty entries are needed
            // to keep every later label at its index.
            String[] labels = {"\u6218\u6597\u5F00\u59CB", "\u9003\u8DD1\u6210\u529F", "\u5F97\u5230", "\u91D1\u94B1",
                    "", "", "\u5347\u7EA7\u4E86", "\u7ECF\u9A8C", "\u5168\u519B\u8986\u6CA1", "\u65E0\u6CD5\u4F7F\u7528",
                    "\u6CA1\u6709", "\u6CA1\u6709\u53EF\u7528\u76EE\u6807", "\u9003\u8DD1\u5931\u8D25", "", "", "", "", ""};
            for (String s : labels) d.writeUTF(s);
            d.writeByte(5);              // equipment slots
            d.writeBoolean(true);        // SMS features
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(0);
            // writeShort keeps the low 16 bits, so -1 is written as 0xFFFF.
            d.writeShort(-1);
            d.writeShort(-1);
            d.writeByte(0);
            d.writeByte(1);              // lighting
            d.writeByte(1);
            d.writeByte(1);              // the title offers the WAP row
            d.writeByte(1);
            d.writeShort(2);             // battle marker offset
        });
    }

    /**
     * The count is a single byte and writeByte keeps only its low eight bits, so lists must stay
     * under 256 entries; shorts(d, 11, 12) writes 02 00 0B 00 0C, five bytes.
     */
    static void shorts(DataOutputStream d, int... v) throws IOException {
        d.writeByte(v.length);
        for (int x : v) d.writeShort(x);
    }

    /**
     * The id sits outside the body, and the body's length is written before it, so a unit's extent
     * is known from its prefix alone. base and bonus carry no count and must hold 13 values each,
     * as every call here does, while skills, drops and equip carry their own counts. For unit 10
     * the body is 94 bytes: 11 + 11 + 2 for the three strings, 4 for the byte, short and byte, 52
     * for the two stat arrays, and 3, 5, 5 and 1 for the counted lists.
     */
    static void unit(DataOutputStream d, int id, String shown, String key, int portrait, int job, int[] base, int[] bonus,
                     int[] skills, int[] drops, int[] equip) throws IOException {
        d.writeShort(id);
        byte[] body = bytes(b -> {
            b.writeUTF(shown);
            b.writeUTF(key);
            b.writeUTF("");
            b.writeByte(1);
            b.writeShort(portrait);
            b.writeByte(job);
            for (int x : base) b.writeShort(x);
            for (int x : bonus) b.writeShort(x);
            shorts(b, skills);
            shorts(b, drops);
            shorts(b, 11, 12);
            shorts(b, equip);
        });
        d.writeShort(body.length);
        d.write(body);
    }

    // stats: 0 level, 1 exp, 2 max HP, 3 HP, 4 max MP, 5 MP, 6 attack, 7 defence, 8 magic, 9 magic defence, 11 gold
    static void properties() throws IOException {
        // The unit count must equal the number of unit calls that follow.
        file("property.bin", d -> {
            d.writeShort(4);
            unit(d, 1, "\u963F\u660E", "battle_1", 1, 1, new int[]{1, 0, 0, 40, 0, 12, 9, 5, 6, 4, 0, 0, 0},
                    new int[]{0, 0, 40, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0}, new int[]{4, 5, 0, 0}, new int[]{}, new int[]{2});
            unit(d, 2, "\u5C0F\u7EA2", "battle_2", 2, 2, new int[]{1, 0, 0, 30, 0, 20, 6, 4, 9, 6, 0, 0, 0},
                    new int[]{0, 0, 30, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0}, new int[]{5, 4, 0, 0}, new int[]{}, new int[]{});
            // Going by the stat list above, unit 10 carries 60 at the exp index and 12 at the gold
            // index.
            unit(d, 10, "\u53F2\u83B1\u59C6", "battle_10", 3, 0, new int[]{1, 60, 0, 10, 0, 0, 7, 2, 3, 1, 0, 12, 0},
                    new int[]{0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, new int[]{0}, new int[]{1, 50}, new int[]{});
            unit(d, 11, "\u9B54\u738B", "battle_11", 3, 0, new int[]{9, 500, 0, 900, 0, 99, 80, 60, 40, 40, 0, 200, 0},
                    new int[]{0, 0, 900, 0, 99, 0, 0, 0, 0, 0, 0, 0, 0}, new int[]{0, 4}, new int[]{}, new int[]{});
            // A second table of four entries, each a short index followed by a one-element list
            // that holds the same index.
            d.writeShort(4);
            for (int i = 0; i < 4; i++) {
                d.writeShort(i);
                shorts(d, i);
            }
        });
    }

    /**
     * The stats are copied into a zeroed array of 13, so each call lists values only up to its
     * last non-zero stat; item 2's array puts 4 at index 6, attack. An array longer than 13 makes
     * arraycopy throw. Price and job follow as a two-element counted list.
     */
    static void item(DataOutputStream d, int id, int kind, String title, String label, int[] xs, int price, int job)
            throws IOException {
        d.writeShort(id);
        d.writeByte(kind);
        d.writeUTF(title);
        d.writeUTF(label);
        int[] all = new int[13];
        System.arraycopy(xs, 0, all, 0, xs.length);
        shorts(d, all);
        shorts(d, price, job);
    }

    // kind: 0-5 usable (odd kinds on the whole party), 10-14 equipment for slot 0-4, 20-25 magic; xs by stat index
    static void items() throws IOException {
        file("item.bin", d -> {
            // Ten must match the number of item calls.
            d.writeShort(10);
            item(d, 1, 0, "\u836F\u8349", "\u6062\u590D20HP", new int[]{0, 0, 0, 20}, 10, 0);
            item(d, 2, 10, "\u94C1\u5251", "\u653B\u51FB+4", new int[]{0, 0, 0, 0, 0, 0, 4}, 40, 1);
            item(d, 3, 11, "\u76AE\u7532", "\u9632\u5FA1+3", new int[]{0, 0, 0, 0, 0, 0, 0, 3}, 30, 0);
            item(d, 4, 24, "\u706B\u7403", "\u706B\u7130\u653B\u51FB", new int[]{0, 0, 4, 18}, 0, 0);
            item(d, 5, 20, "\u6CBB\u7597", "\u6062\u590DHP", new int[]{0, 0, 3, 20}, 0, 0);
            item(d, 6, 2, "\u8FD8\u9B42\u8349", "\u590D\u6D3B", new int[]{0, 0, 0, 15}, 60, 0);
            item(d, 7, 12, "\u94C1\u76D4", "\u9632\u5FA1+2", new int[]{0, 0, 0, 0, 0, 0, 0, 2}, 20, 0);
            item(d, 8, 13, "\u76AE\u9774", "\u9632\u5FA1+1", new int[]{0, 0, 0, 0, 0, 0, 0, 1}, 15, 0);
            item(d, 9, 14, "\u6CD5\u6212", "\u9B54\u529B+3", new int[]{0, 0, 0, 0, 0, 0, 0, 0, 3}, 50, 2);
            item(d, 10, 1, "\u5723\u6C34", "\u5168\u4F53\u6062\u590D15HP", new int[]{0, 0, 0, 15}, 30, 0);
        });
    }

    // event.bin: the global scripts; script 0 starts a new game, script 1 is the cutscene of the
    // trigger tile, script 2 the elder's reward, given once
    static void events() throws IOException {
        file("event.bin", d -> {
            // Three must match the number of script calls below, which are numbered 0, 1 and 2 by
            // position.
            d.writeShort(3);
            script(d, "splayer hero", "aplayer 1", "scene 0 4 4 2", "stage 4 0", "playsound 3 -1", "effect 1");
            script(d, "setwide 1", "say -1 \u8FDC\u5904\u4F20\u6765\u5947\u602A\u7684\u58F0\u97F3\u2026\u2026",
                    "vibra 1", "delay 8", "vibra 0", "salpha 6 0 0 64", "pcenter 16 18 4", "delay 6", "scenter 0",
                    "salpha 0 0 0 64", "setwide 0",
                    "info \u5C0F\u5FC3\u524D\u65B9\uFF01");
            script(d, "aplayer 2", "money 50");
        });
    }

    // readStringArray layout: u16 count (0 = none), then each command as u8 word count and UTF words
    static void script(DataOutputStream d, String... cmds) throws IOException {
        // With no commands only the zero count is written. "money 50" becomes the byte 2, then 00
        // 05 plus "money" and 00 02 plus "50".
        d.writeShort(cmds.length);
        for (String c : cmds) {
            // Splitting on single spaces turns every space into a word break, so no argument can
            // contain a space; a double space yields an empty word, and trailing empty words are
            // dropped by split.
            String[] w = c.split(" ");
            d.writeByte(w.length);
            for (String s : w) d.writeUTF(s);
        }
    }

    static void trigger(DataOutputStream d, int x, int y, String... cmds) throws IOException {
        // Each trigger begins with the int 1, then its tile x and y as shorts, then its commands
        // in script layout.
        d.writeInt(1);
        d.writeShort(x);
        d.writeShort(y);
        script(d, cmds);
    }

    // one actor of a scene: id, name, tile, facing (0 up, 1 right, 2 down, 3 left), drawing
    // priority, speed, ticks per frame, layout, sprite, behaviour, path, event script, frame height
    static void actor(DataOutputStream d, int id, String name, int x, int y, int dir, String behaviour, String[] path,
                      String... event) throws IOException {
        d.writeByte(id);
        d.writeUTF(name);
        d.writeShort(x);
        d.writeShort(y);
        d.writeByte(dir);
        // Drawing priority 1, speed 2, 4 ticks per frame, the layout, the sprite name and frame
        // height 16 are the same for every actor; only id, name, tile, facing, behaviour and the
        // two scripts differ.
        d.writeByte(1);
        d.writeByte(2);
        d.writeByte(4);
        d.writeUTF("4*2*2");
        d.writeUTF("npc");
        d.writeUTF(behaviour);
        // Path steps use the script layout too, so a step such as "1 2" is stored as one command
        // of two words.
        script(d, path);
        d.writeByte(0);
        script(d, event);
        d.writeByte(16);
    }

    static void scenes() throws IOException {
        file("scene_0.bin", d -> {
            d.writeShort(1);             // mappic_1
            d.writeShort(0);             // mapdata_0
            // This short is a count: scene_0 writes 3 and three values follow, while scene_1
            // writes 0 and goes straight on to the saving flag.
            d.writeShort(3);
            d.writeShort(1);             // battle map 1
            d.writeShort(10);
            d.writeShort(100);           // slimes
            d.writeBoolean(true);        // saving allowed
            // The trigger count must match the trigger calls; both tiles are marked in mapdata_0,
            // where the blocking layer is cleared so they can be stepped on.
            d.writeInt(2);
            trigger(d, 4, 8, "if !event[1]", "trigger 1", "end");
            trigger(d, 18, 12, "scene 1 7 17 0", "stage 4 0");
            script(d, "playsound 3 -1", "canfight 1");   // a loaded game's tune; "stage" stops it
            // Five actors follow; each is written in full by actor.
            d.writeInt(5);
            actor(d, 1, "\u6751\u957F", 8, 4, 2, "still", new String[0], "sethead 0", "say 1 \u4F60\u597D\uFF0C\u65C5\u884C\u8005\u3002", "say 0 \u60A8\u597D\u3002",
                    "choose 1 \u613F\u610F\u5E2E\u5FD9\u5417\uFF1F \u613F\u610F|\u4E0D\u613F\u610F", "if choice=0", "if !event[2]",
                    "say 1 \u592A\u597D\u4E86\uFF0C\u5C0F\u7EA2\u4F1A\u966A\u4F60\u4E00\u8D77\u3002", "trigger 2", "end", "end",
                    "if choice=1", "say 1 \u771F\u53EF\u60DC\u3002", "end", "sethead -1");
            actor(d, 2, "\u6751\u6C11", 10, 10, 2, "auto", new String[0], "say 2 \u4ECA\u5929\u5929\u6C14\u771F\u597D\u3002");
            actor(d, 3, "\u536B\u5175", 12, 6, 1, "serial", new String[]{"1 2", "3 2"}, "say 3 \u6211\u5728\u5DE1\u903B\u3002");
            actor(d, 4, "\u5546\u4EBA", 4, 12, 2, "still", new String[0], "say 4 \u6B22\u8FCE\u5149\u4E34\uFF01",
                    "choose 4 \u4E70\u8FD8\u662F\u5356\uFF1F \u4E70|\u5356", "if choice=0", "shop 0 1 2 3 6 7 8 9 10", "end",
                    "if choice=1", "shop 1", "end");
            actor(d, 5, "\u9B54\u738B", 16, 19, 2, "still", new String[0],
                    "choose 5 \u8981\u6311\u6218\u6211\u5417\uFF1F \u6311\u6218|\u79BB\u5F00", "if choice=0", "fight 0 1 1 1 11", "end");
        });
        file("scene_1.bin", d -> {
            d.writeShort(1);
            d.writeShort(2);             // mapdata_2
            d.writeShort(0);             // no encounters
            d.writeBoolean(false);       // no saving here
            d.writeInt(1);
            // Tile (7, 18) is the marked cell of mapdata_2, the map this scene names.
            trigger(d, 7, 18, "scene 0 17 12 3", "stage 4 0", "playsound 3 -1", "effect 1");
            script(d, "effect 1", "info \u5C0F\u5C4B");
            d.writeInt(0);
        });
    }

    // mapdata: int width, int height, u8 layer count, then the layers A (ground), B (over A) and
    // C (non-zero cells cannot be entered), one byte a tile
    static void map(String name, int w, int h, int[][] blocked, int[][] marks) throws IOException {
        // Layer A is all 1s. B and C get 2 on the border and on blocked cells, so walls are both
        // drawn and impassable. Marks are applied last, so they win: B becomes 3 and C is cleared
        // even on an edge or blocked cell. Coordinates are {x, y} at index y * w + x, so {6, 4} on
        // a 20-wide map is cell 86.
        file(name, d -> {
            d.writeInt(w);
            d.writeInt(h);
            d.writeByte(3);
            // New arrays are zero, which leaves every inner cell open with nothing on layer B.
            byte[] b = new byte[w * h], c = new byte[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    if (x == 0 || y == 0 || x == w - 1 || y == h - 1)
                        b[y * w + x] = c[y * w + x] = 2;
            for (int[] t : blocked)
                b[t[1] * w + t[0]] = c[t[1] * w + t[0]] = 2;
            for (int[] t : marks) {
                b[t[1] * w + t[0]] = 3;
                c[t[1] * w + t[0]] = 0;
            }
            // Layer A is streamed as w * h bytes of 1 rather than kept in an array.
            for (int i = 0; i < w * h; i++) d.writeByte(1);
            d.write(b);
            d.write(c);
        });
    }

    static void maps() throws IOException {
        map("mapdata_0.bin", 20, 24, new int[][]{{6, 4}}, new int[][]{{4, 8}, {18, 12}});
        // With no blocked or marked cells, this map has only its border walls.
        map("mapdata_1.bin", 15, 20, new int[0][], new int[0][]);
        map("mapdata_2.bin", 15, 20, new int[][]{{3, 5}}, new int[][]{{7, 18}});
    }

    static void help() throws IOException {
        file("help.bin", d -> {
            StringBuilder help = new StringBuilder("\u65B9\u5411\u952E\u884C\u8D70\uFF0C\u786E\u8BA4\u952E\u5BF9\u8BDD\uFF0C\u5DE6\u8F6F\u952E\u6253\u5F00\u83DC\u5355\u3002");
            // Each appended line adds 25 or 26 bytes, far below the 65535-byte limit beyond which
            // writeUTF throws UTFDataFormatException.
            for (int i = 1; i <= 20; i++)
                help.append("\n" + i + ". \u4E0A\u4E0B\u952E\u6EDA\u52A8\u5E2E\u52A9");   // help long enough to scroll
            d.writeUTF(help.toString());
            d.writeUTF("RPG 1.0");
        });
    }

    static void news() throws IOException {
        file("news", d -> {
            // The leading byte is 1, then the text, an address and an image name; cover.png is
            // painted in images.
            d.writeByte(1);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 12; i++)   // a row a line: more rows than the panel's 4, whatever the font
                text.append("\u65B0\u7248\u672C\u4E0A\u7EBF\u4E86\u3002\n");
            d.writeUTF(text.toString());
            d.writeUTF("http://localhost/");
            d.writeUTF("cover.png");
        });
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so every placeholder is opaque.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        File f = new File(OUT, name);
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
    }

    // one blank row per title option, each a shade lighter, so the highlighted row can be told apart
    static void bands(String name, int w, int rowHeight, int rows) throws IOException {
        // Unlike png, bands and strip create no directories, so the target folder must already
        // exist when they run.
        BufferedImage img = new BufferedImage(w, rowHeight * rows, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < rows; i++) {
            // Each row adds 0x18 to every channel; row 6, the last of seven, is 0xC0, 0xD0, 0xE0.
            // Blue passes 255 from row 8 on, where Color throws IllegalArgumentException.
            g.setColor(new Color(0x30 + i * 0x18, 0x40 + i * 0x18, 0x50 + i * 0x18));
            g.fillRect(0, i * rowHeight, w, rowHeight);
        }
        g.dispose();
        ImageIO.write(img, "png", new File(OUT, name));
    }

    // frames side by side, each a flat colour
    static void strip(String name, int size, int... colours) throws IOException {
        // Frame i occupies x from i * size, so the colours' order sets the frame order;
        // mappic/1.png becomes 64 by 16.
        BufferedImage img = new BufferedImage(size * colours.length, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < colours.length; i++) {
            g.setColor(new Color(colours[i]));
            g.fillRect(i * size, 0, size, size);
        }
        g.dispose();
        ImageIO.write(img, "png", new File(OUT, name));
    }

    static void images() throws IOException {
        for (int i = 1; i <= 4; i++) png("logo" + i + ".png", 120, 60, 0x404040);
        png("logoback.png", 240, 320, 0x102040);
        bands("menu.png", 120, 30, 7);
        png("cover.png", 200, 150, 0x304050);
        png("tok.png", 40, 20, 0x606060);
        png("tce.png", 40, 20, 0x606060);
        png("nok.png", 40, 20, 0x606060);
        png("nce.png", 40, 20, 0x606060);
        png("bean.png", 200, 120, 0x203060);
        png("freesms.png", 240, 200, 0x203060);
        png("c.png", 16, 16, 0xA0A0A0);
        png("system/0.png", 240, 90, 0x203060);
        png("system/1.png", 66, 90, 0x304070);
        png("system/2.png", 16, 64, 0xC0C0C0);
        png("system/5.png", 88, 10, 0xE0E0E0);
        png("system/6.png", 96, 12, 0xFF6060);
        png("system/7.png", 96, 12, 0x60FF60);
        png("system/8.png", 16, 16, 0xFFFF80);
        png("system/9.png", 16, 16, 0xFFFFFF);
        png("system/10.png", 48, 12, 0xA08060);
        png("system/11.png", 88, 10, 0xE0E0E0);
        png("system/12.png", 32, 8, 0xFFFFFF);
        png("system/14.png", 120, 20, 0x304070);
        png("system/15.png", 60, 60, 0x304070);
        png("system/16.png", 48, 16, 0x8080FF);
        png("system/18.png", 64, 16, 0xFFFFFF);
        png("system/27.png", 112, 20, 0xC04040);
        // Each index 0 to 3 gets one image in each of the two families.
        for (int i = 0; i < 4; i++) {
            png("system/4_" + i + ".png", 48, 48, 0x806040);
            png("system/17_" + i + ".png", 32, 32, 0x806040);
        }
        strip("mappic/1.png", 16, 0x000000, 0x40A040, 0x806040, 0xC0C040);
        png("sprite/hero.png", 128, 16, 0xF0D0A0);
        png("sprite/npc.png", 128, 16, 0xA0D0F0);
        png("battle/1.png", 224, 32, 0xF0D0A0);
        png("battle/2.png", 224, 32, 0xF0A0D0);
        png("battle/10.png", 48, 48, 0x60C060);
        png("battle/11.png", 64, 64, 0x600060);
    }

    // a minimal MIDI file: one note, so that MMAPI has a tune to play
    static void music() throws IOException {
        for (int slot = 0; slot < 4; slot++) {
            // Slots 0 to 3 get notes 60, 62, 64 and 66, so each tune differs.
            final int note = 60 + slot * 2;
            file("music/" + slot + ".mid", d -> {
                // Header chunk: length 6, format 0, one track, 96 ticks per quarter note;
                // writeBytes keeps the low byte of each char, which is exact for these ASCII tags.
                d.writeBytes("MThd");
                d.writeInt(6);
                d.writeShort(0);
                d.writeShort(1);
                d.writeShort(96);
                // At delta 0 a note-on on channel 0 at velocity 64, after 96 ticks (one quarter
                // note) a note-off, then at delta 0 the end-of-track meta event FF 2F 00; each
                // delta fits in one byte only because it is below 128.
                byte[] track = {0, (byte) 0x90, (byte) note, 64, 96, (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0};
                d.writeBytes("MTrk");
                // The chunk length is the 12 track bytes, taken from the array so it stays right
                // if the events change.
                d.writeInt(track.length);
                d.write(track);
            });
        }
    }
}
