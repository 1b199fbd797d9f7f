package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Shared game settings (from /set.prm), text and number drawing, resource reading, RMS and SMS.
public final class GameUtil {
    // /set.prm, in file order
    public static int[][] hpMpGains = new int[4][2];
    public static int enemyFleeChance;
    public static int escapeChance;
    public static String[] equipmentSlotNames = new String[5];
    public static String versionString;
    public static int[] menuBorderColors = {0xFFFFFF, 0x203060, 0x8090C0};
    public static int textColor = 0xFFFFFF;
    public static int highlightColor = 0xFFFF00;
    public static int borderColor;
    public static String magicLabel;
    public static int fightStepsMin;
    public static int fightStepsRange;
    public static int staggerOffset;
    public static int frameWidth;
    public static int frameHeight;
    public static int marginX;
    public static int marginY;
    public static int padding;
    public static int dialogDefault;
    public static byte playerSize;
    public static boolean slotPortraits;
    public static byte loadingFrames;
    public static byte smsIconFrames;
    public static byte maxLevel;
    // levelCost coefficients: cubic, square and linear
    public static int[] levelCostFactors = {1, 10, 20};
    public static int newsTextColor = 0xFFFFFF;
    public static int[] statGains = new int[12];
    public static int frameCounter;
    public static int selectedColor;
    public static int focusColor;
    public static int gridWidth;
    public static int gridHeight;
    public static int levelSpread;
    public static Vector levelRewards = new Vector();
    public static String[] menuLabels;
    public static int equipSlotCount;
    public static boolean smsEnabled;
    public static int dialogRight = -1;
    public static int dialogRows = 3;
    public static int dialogX = 0;
    public static int dialogY = 255;
    public static int commandX;
    public static int commandY;
    public static int offsetX;
    public static int offsetY;
    public static int animPhase;
    public static int wapMenuRow;
    public static boolean shadowEnabled;
    public static int markerOffsetX;

    // runtime state
    public static DataInputStream resourceStream;
    public static int soundVolume = 5;
    public static int defaultVolume = 5;
    public static Image cheatImage;
    public static int cancelImageY;
    public static int charSpacing;
    public static int digitHeight;
    public static BitmapFont loadingIcon;
    public static BitmapFont smsIcon;
    public static int partySize = 3;
    public static int arrowColor = 0xFFFFFF;
    public static int barColor = 0x404080;
    public static int thumbColor = 0xC0C0FF;
    public static int choiceOpen;
    public static int choiceCursor;
    public static int offerCursor;
    public static int offerState;
    public static boolean freeSmsUsed;
    public static byte[] messageBuffer = new byte[128];
    public static byte smsVar;
    public static boolean debugMode;
    public static int hitCount;
    public static int lightLevel;
    public static int[] lightColor = new int[3];
    public static int fightGrace;
    public static String smsNumber;
    public static String smsCode;
    public static int smsLimit;
    public static boolean smsLimitReached;

    private static int smsCount;
    private static ErrorLog owner;
    private static final Random random = new Random();

    /**
     * The 8-bit channels of 0xRRGGBB: 0x203060 gives red 32, green 48 and blue 96.
     */
    public static int red(int rgb) {
        return rgb >> 16 & 0xFF;
    }

    public static int green(int rgb) {
        return rgb >> 8 & 0xFF;
    }

    public static int blue(int rgb) {
        return rgb & 0xFF;
    }

    public static int charWidth(char c) {
        return ErrorLog.font.charWidth(c);
    }

    // The widest line as the dialog draws it: "\n" breaks the line, "\d" is a 13-pixel icon and
    // the other escapes take no room.
    public static int textWidth(String s) {
        int widest = 0;
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash skips the next character. Only \" is measured, as a quote, and a
            // trailing lone backslash is measured as itself.
            if (c == '\\' && i + 1 < s.length() && (c = s.charAt(++i)) != '"') {
                if (c == 'n') {
                    widest = Math.max(widest, w);
                    w = 0;
                } else if (c == 'd') {
                    w += 13;
                }
                continue;
            }
            w += ErrorLog.font.charWidth(c);
        }
        return Math.max(widest, w);
    }

    public static void drawText(Graphics g, String s, int x, int y) {
        g.setFont(ErrorLog.font);
        // Anchor 20 is TOP | LEFT, so (x, y) is the top-left corner.
        g.drawString(s, x, y, 20);
    }

    public static int drawChar(Graphics g, char c, int x, int y, boolean flag) {
        g.setFont(ErrorLog.font);
        g.drawChar(c, x, y, 20);
        return ErrorLog.font.charWidth(c);
    }

    // Wraps at the box width and at "\n" (or a literal backslash-n), 19 px a row, rows that do
    // not fit in h are dropped.
    public static void drawWrappedText(Graphics g, String s, int x, int y, int w, int h, boolean flag) {
        g.setFont(ErrorLog.font);
        g.setColor(textColor);
        int lineX = x;
        int lineY = y;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean lineBreak = c == '\n';
            // Only a literal backslash-n breaks the line; any other escape is drawn as its two
            // characters.
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                lineBreak = true;
                i++;
            }
            int cw = lineBreak ? 0 : charWidth(c);
            // A character that would pass the right edge opens a new row and is drawn there. A
            // break is never drawn.
            if (lineBreak || lineX + cw > x + w) {
                lineX = x;
                lineY += 19;
                // With y 0 and h 60, rows fall at 0, 19 and 38. The fourth, at 57, would end at
                // 76, so drawing stops there.
                if (lineY + 19 > y + h)
                    return;
                if (lineBreak)
                    continue;
            }
            g.drawChar(c, lineX, lineY, 20);
            lineX += cw;
        }
    }

    // Digits are frames 0-9 of the 11-frame strip, frame 10 the sign put in front with prefix.
    // Right-aligned so the number ends at x, or centred on x.
    public static void drawNumber(Graphics g, String key, int x, int y, int value, boolean centred, boolean prefix) {
        BitmapFont strip = ResourceCache.getFont(key);
        // The sign of value is dropped. A negative number shows frame 10 only if prefix is set.
        String digits = String.valueOf(Math.abs(value));
        int fw = strip.getFrameWidth();
        int width = (digits.length() + (prefix ? 1 : 0)) * fw;
        // For 125, frame width 8 and prefix, width is 32: drawing starts at x - 32, or at x - 16
        // when centred.
        int dx = centred ? x - width / 2 : x - width;
        if (prefix) {
            strip.drawClipped(g, 10, dx, y);
            dx += fw;
        }
        for (int i = 0; i < digits.length(); i++) {
            strip.drawClipped(g, digits.charAt(i) - '0', dx, y);
            dx += fw;
        }
    }

    // palette: [0] outer line, [1] fill, [2] inner line
    public static void drawFramedRect(Graphics g, int x, int y, int w, int h, int[] palette) {
        g.setColor(palette[1]);
        // The fill is inset by one pixel and both outlines go over it. drawRect covers w + 1 by h
        // + 1 pixels.
        g.fillRect(x + 1, y + 1, w - 1, h - 1);
        g.setColor(palette[0]);
        g.drawRect(x, y, w, h);
        g.setColor(palette[2]);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    public static void drawImageClipped(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h) {
        // Transform 0 means none, and the anchor is top-left.
        g.drawRegion(img, sx, sy, w, h, 0, dx, dy, 20);
    }

    // Triangle w wide and h high in the current colour with its tip at (x, y): dir 1 points up,
    // dir 2 down.
    public static void drawSlantedBar(Graphics g, int x, int y, int w, int h, int dir) {
        int step = dir == 1 ? 1 : -1;
        for (int i = 0; i < h; i++) {
            // The half-width grows from 0 at the tip to w / 2 at the base. For w 10 and h 6 it
            // runs 0 to 5, and h 1 draws one line w wide.
            int half = h > 1 ? w * i / (2 * (h - 1)) : w / 2;
            g.drawLine(x - half, y + i * step, x + half, y + i * step);
        }
    }

    // Icon of an item from the 12x12 tiles of system_10, one per kind group (kind / 10: usable,
    // equipment, magic, other); entries with id 0 have none. Returns {x, icon y, icon width}.
    public static int[] drawItemIcon(Graphics g, int x, int y, Item item) {
        if (item.id <= 0)
            return new int[]{x, y, 0};
        // kind / 10 picks the tile, so kind 23 uses tile 2. The icon sits 3 pixels down and takes
        // 14 pixels of width.
        ResourceCache.getFont("system_10").drawClipped(g, item.kind / 10, x, y + 3);
        return new int[]{x, y + 3, 14};
    }

    public static void drawSoundMenu(Graphics g) {
        // The clip is reset so the box can be drawn anywhere on the 240x320 screen.
        g.setClip(0, 0, 240, 320);
        drawFramedRect(g, 30, 110, 180, 100, menuBorderColors);
        g.setColor(textColor);
        String title = "\u58F0\u97F3\u8BBE\u7F6E";
        drawText(g, title, (240 - textWidth(title)) / 2, 116);
        for (int i = 0; i < 9; i++) {
            // Nine bars 16 px apart, from 6 to 30 high, all ending at y 190. The first soundVolume
            // bars are filled.
            int barH = 6 + i * 3;
            int bx = 48 + i * 16;
            int by = 190 - barH;
            if (i < soundVolume) {
                g.setColor(highlightColor);
                g.fillRect(bx, by, 10, barH);
            }
            g.setColor(textColor);
            g.drawRect(bx, by, 10, barH);
        }
        // Volume 0 shows a fixed label instead of a digit.
        String level = soundVolume == 0 ? "\u5173" : String.valueOf(soundVolume);
        drawText(g, level, (240 - textWidth(level)) / 2, 192);
    }

    // Fills in the current colour at opacity level/10 (level 10 and above is opaque).
    public static void fillTransparentRect(Graphics g, int x, int y, int w, int h, int level) {
        if (w <= 0 || h <= 0 || level <= 0)
            return;
        // Level 4 gives alpha 102, from 4 * 255 / 10.
        int alpha = level >= 10 ? 255 : level * 255 / 10;
        int[] row = new int[w];
        // The current colour keeps its RGB, with alpha put in the top byte.
        int argb = alpha << 24 | g.getColor() & 0xFFFFFF;
        for (int i = 0; i < w; i++)
            row[i] = argb;
        // A single 1-pixel row image is drawn h times, so only w ints are allocated.
        Image line = Image.createRGBImage(row, w, 1, true);
        for (int j = 0; j < h; j++)
            g.drawImage(line, x, y + j, 20);
    }

    // One menu entry per row; subPages[i] is the page the row opens (0 = none). With subPages the
    // rows stop at the shorter of the two arrays.
    public static void fillItemList(Vector out, String[] labels, Object unused, int[] subPages) {
        out.removeAllElements();
        int n = subPages != null ? Math.min(subPages.length, labels.length) : labels.length;
        for (int i = 0; i < n; i++) {
            Item item = new Item();
            item.title = labels[i];
            if (subPages != null)
                item.subPage = (byte) subPages[i];
            out.addElement(item);
        }
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            // Any failure, a missing file included, gives null.
            return null;
        }
    }

    public static void openResource(String path) {
        InputStream in = GameUtil.class.getResourceAsStream(path);
        // resourceStream becomes null when the file is missing, and readers must check for that.
        resourceStream = in == null ? null : new DataInputStream(in);
    }

    // Entry n of a packed resource is its own file: "/mapdata" 2 -> /mapdata_2.bin, "scene" 3 ->
    // /scene_3.bin.
    public static void openResourceIndexed(String path, int index) {
        openResource((path.startsWith("/") ? path : "/" + path) + "_" + index + ".bin");
    }

    public static String readString(DataInputStream dis) throws IOException {
        // A u16 byte length, then modified UTF-8.
        return dis.readUTF();
    }

    // u16 command count (0 gives null), then per command a u8 field count and that many UTF.
    public static Object[] readStringArray(DataInputStream dis) throws IOException {
        int n = dis.readUnsignedShort();
        // An empty list gives null, not an empty array.
        if (n == 0)
            return null;
        Object[] commands = new Object[n];
        for (int i = 0; i < n; i++) {
            // A u8 count, so a command holds at most 255 fields.
            String[] fields = new String[dis.readUnsignedByte()];
            for (int j = 0; j < fields.length; j++)
                fields[j] = dis.readUTF();
            commands[i] = fields;
        }
        return commands;
    }

    // u16 count (0 gives null), then that many s16.
    public static short[] readShortArray(DataInputStream dis) throws IOException {
        int n = dis.readUnsignedShort();
        if (n == 0)
            return null;
        short[] values = new short[n];
        for (int i = 0; i < n; i++)
            values[i] = dis.readShort();
        return values;
    }

    // A path is stored as readStringArray stores commands.
    public static RoundRobinQueue readQueue(DataInputStream dis) throws IOException {
        Object[] steps = readStringArray(dis);
        // A path with no steps gives null.
        return steps == null ? null : new RoundRobinQueue(steps);
    }

    // "a,b/c,d" with '/' and ',' gives {{"a","b"},{"c","d"}}.
    public static Object[] splitFields(String s, char outer, char inner) {
        Vector parts = split(s, outer);
        Object[] result = new Object[parts.size()];
        for (int i = 0; i < result.length; i++) {
            Vector fields = split((String) parts.elementAt(i), inner);
            String[] f = new String[fields.size()];
            fields.copyInto(f);
            result[i] = f;
        }
        return result;
    }

    private static Vector split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        // Empty fields are kept: "a,,b" gives three parts and "" gives one empty part.
        while ((end = s.indexOf(sep, start)) != -1) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        parts.addElement(s.substring(start));
        return parts;
    }

    public static int parseIntAt(String s, int from, int to) {
        // from is inclusive and to exclusive. Non-digits throw NumberFormatException.
        return Integer.parseInt(s.substring(from, to));
    }

    // The digits at from, with an optional leading '-'; "" when there are no digits.
    public static String parseNumberPrefix(String s, int from) {
        int i = from;
        // A lone '-' also gives "".
        if (i < s.length() && s.charAt(i) == '-')
            i++;
        int digits = i;
        while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9')
            i++;
        if (i == digits)
            return "";
        return s.substring(from, i);
    }

    public static int randomInt(int n) {
        // Gives 0 to n - 1; n must be positive.
        return random.nextInt(n);
    }

    public static int randomSigned(int n) {
        // Java's % keeps the sign of the random int, so this gives -(n - 1) to n - 1. n must not
        // be 0.
        return random.nextInt() % n;
    }

    // Total experience that reaching a level takes.
    public static int levelCost(int level) {
        // With the default factors 1, 10 and 20, level 2 costs 8 + 40 + 40 = 88 and level 3 costs
        // 27 + 90 + 60 = 177.
        return levelCostFactors[0] * level * level * level + levelCostFactors[1] * level * level + levelCostFactors[2] * level;
    }

    // Experience still needed for the next level; the experience stat counts from the last level-up.
    public static int remainingCost(Level unit) {
        int level = unit.getStat(0, 0);
        // With the defaults, level 2 with 30 experience needs 177 - 88 - 30 = 59 more.
        return levelCost(level + 1) - levelCost(level) - unit.getStat(1, 0);
    }

    private static byte[] readRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            byte[] data = null;
            // Only record 1 is used. An empty store gives null, as does any error.
            if (rs.getNumRecords() > 0)
                data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // Once record 1 exists it is overwritten, so writes here never add a second record.
            if (rs.getNumRecords() > 0)
                rs.setRecord(1, data, 0, data.length);
            else
                rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Store "setting": {on (0/1), soundVolume}. Loading sets soundVolume and mutes the player when
    // sound was saved off.
    public static void saveSetting(boolean save, ErrorLog game, int value) {
        // owner is set on every call, load or save, and sendSms reads it.
        owner = game;
        if (save) {
            writeRecord("setting", new byte[]{(byte) value, (byte) soundVolume});
            return;
        }
        byte[] data = readRecord("setting");
        if (data == null)
            return;
        soundVolume = data[1];
        game.sound.setMuted(data[0] == 0);
    }

    // Store "message": messageBuffer as it is.
    public static void saveMessage(boolean save) {
        if (save) {
            writeRecord("message", messageBuffer);
            return;
        }
        byte[] data = readRecord("message");
        if (data != null)
            System.arraycopy(data, 0, messageBuffer, 0, Math.min(data.length, messageBuffer.length));
    }

    // Store "flags": {freeSmsUsed (0/1)}.
    public static void saveFlags(boolean save) {
        if (save) {
            writeRecord("flags", new byte[]{(byte) (freeSmsUsed ? 1 : 0)});
            return;
        }
        byte[] data = readRecord("flags");
        if (data != null)
            freeSmsUsed = data[0] == 1;
    }

    // Store "smscount": s32 smsLimit, s32 number of messages sent.
    public static void saveSmsCount(boolean save) {
        try {
            if (save) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeInt(smsLimit);
                dos.writeInt(smsCount);
                writeRecord("smscount", bos.toByteArray());
                return;
            }
            byte[] data = readRecord("smscount");
            if (data == null)
                return;
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // A short record stops reading at the failing read; smsLimit may already be replaced
            // by then.
            smsLimit = dis.readInt();
            smsCount = dis.readInt();
        } catch (Exception e) {
        }
    }

    // The hidden strings are not decoded: the text goes on as it came.
    public static void decodeNumber(String s, int mode) {
        smsNumber = s;
        smsCode = s;
    }

    public static void decodeAndLoad(String s) {
        smsNumber = s;
        smsCode = s;
    }

    // Sends through the billing service; true only when it was sent. Once smsLimit (when set) is
    // used up nothing is sent and the "smsMax" box is raised: GameScreen.update lowers its counters
    // once on opening and handleKey once more on closing, so they are raised twice here.
    public static boolean sendSms(String body, String address) {
        // An smsLimit of 0 or less means there is no limit.
        if (smsLimit > 0 && smsCount >= smsLimit) {
            smsLimitReached = true;
            owner.gameScreen.lockCount += 2;
            owner.gameScreen.blockCount += 2;
            return false;
        }
        if (!SmsGateway.send(body, address))
            return false;
        // Counted and stored only after a successful send, so a failed send does not use up the
        // limit.
        smsCount++;
        saveSmsCount(true);
        return true;
    }

    public static boolean tryCheatCode(int n) {
        // The key is "SMS-Cheat-Code" plus n, so n 1 reads "SMS-Cheat-Code1". A missing key sends
        // nothing.
        String code = Midlet.getProperty("SMS-Cheat-Code" + n);
        if (code == null)
            return false;
        decodeAndLoad(code);
        return sendSms(smsNumber, smsCode);
    }
}
