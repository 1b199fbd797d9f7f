/*
 * Runs the game's scripted flow on top of five sub-screens: title, menu, shop, battle and scene.
 * Script commands are String arrays. queueCommands, triggerEvent, updateFight and each scene's
 * labels add them, and update() hands them to runScript whenever no lock is held and no wait is
 * counting down. runScript evaluates "if" conditions with ScriptParser's precedence tables, maps
 * each command name by hash code to a case, and stops after the first command that has to finish
 * over later frames. The shared counters lockCount and blockCount pair each dialog, transition,
 * scroll or popup it opens with a later decrement, and they gate both script execution and scene
 * pausing. The class also lays out and draws the dialog box, saves and loads RecordStore slots,
 * levels up party members, rolls random encounters and runs the popups that take over update,
 * handleKey and paint.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The main game screen: runs the event script, dialogs, transitions and save slots.
public final class GameScreen extends BaseCanvas {
    /**
     * Soft-key images for the popups: index 0 is drawn bottom-left and index 1 bottom-right. The
     * message-limit popup sets index 0 to null and draws only index 1.
     */
    private Image[] buttons;
    /**
     * Strip image for the two-option choice popup; paint slices it into six rows of equal height.
     */
    private Image panelImage;
    /**
     * Non-null while the message-limit popup is open; it then takes over handleKey and paint until
     * raw key -7 closes it.
     */
    private HelpScreen messageBox;
    /**
     * Text area of the popup opened by command 63; it is drawn only while GameUtil.choiceOpen is
     * 1.
     */
    private HelpScreen choiceBox;
    /**
     * While true, update, handleKey and paint serve only the offer overlay, stepping through
     * GameUtil.offerState 0 (choosing), 1 (sending) and 2 (refused or failed).
     */
    private boolean freeSmsOffer = false;
    private Image offerImage = null;

    /**
     * Flat list holding three strings per entry, in file order; null when /news cannot be opened
     * or read.
     */
    public static Vector news = null;

    int titleArrowColor = 0;
    /**
     * Frame counter for paintLoading; it wraps to 0 after 127.
     */
    private int loadingFrame = 0;

    /**
     * Set by command 60, and written to and read back from save slots.
     */
    private int frameRate = 1;
    /**
     * True while changeState runs; update, handleKey, handleKeyRelease and paint skip the current
     * screen during that time, so a screen is never driven halfway through leave or init.
     */
    private boolean switching = false;
    /**
     * Recomputed each update as lockCount > 0; say() also sets it right away, so the dialog counts
     * as blocking before the next update.
     */
    public boolean busy;
    /**
     * Set by command 48; runScript then returns without running anything until the dialog is not
     * in background mode or reports itself idle.
     */
    private boolean waiting = false;
    /**
     * Count of open things the script must wait for. The dialog, choice popup, offer, scroll
     * (command 18) and transitions each add to it, and each has its own release path: update,
     * handleKey or paint.
     */
    public int lockCount;
    /**
     * Frames to wait before the script runs again; update counts it down, command 57 sets it, and
     * enterMap sets it to 16.
     */
    public int waitTicks;
    /**
     * Count of things that hold the scene; update acts only when it moves between zero and
     * non-zero.
     */
    public int blockCount;
    /**
     * Remembers the last call made on the scene, so setPaused runs once per change and not every
     * frame.
     */
    private boolean screenBlocked;
    /**
     * Party entries as Level objects keyed by id; enterMap turns each one into a battle unit, and
     * saveGame writes them all in order.
     */
    public Vector actors = new Vector();
    /**
     * Level entries copied aside by command 25 and taken back into the party by command 23; they
     * are saved alongside the party.
     */
    private Vector pendingActors = new Vector();
    /**
     * Resource name "sprite_" plus a number, set by command 28; loadScene gives it to the player
     * actor and saveGame stores it.
     */
    private String spriteName;
    /**
     * Passed as the seventh constructor argument of the player Actor in loadScene, and saved with
     * each slot.
     */
    private byte saveFlag = 2;
    /**
     * update clamps it to 0..99999 on each frame it runs, so a command may push it out of range
     * only until then.
     */
    public int money;
    /**
     * Index of the choice last confirmed in a dialog; the "choice" operand in conditions reads it.
     */
    private int counter;
    public int mapNumber;
    /**
     * Outcome value shared with scripts through the "result" operand: save/load success, billing
     * outcome, popup answer, or the dialog choice.
     */
    public int result;
    public int spawnIndex;
    /**
     * Guard for useItem; update clears it each time it runs queued commands.
     */
    public boolean useInProgress;
    /**
     * Script storage addressed by index 0..31. Command 5 stores split field lists and command 15
     * stores RoundRobinQueues; command 16 and addSprite read them back by index.
     */
    public Object[] slots = new Object[32];
    /**
     * Pending commands in run order; element 0 of each String array is the command name.
     */
    private RoundRobinQueue commandQueue = new RoundRobinQueue(50);
    private RoundRobinQueue deferredQueue = new RoundRobinQueue(50);
    /**
     * Set whenever runScript reaches a command other than "if"/"end"; triggerEvent reads it to
     * tell whether the tile's script actually did something.
     */
    private boolean commandRan;
    /**
     * Reusable one-element wrapper that lets queueCommands accept a single command passed as a
     * String array.
     */
    private Object[] singleArgs = new Object[1];
    int requestedScreen = -1;
    /**
     * Index into screens, as added in init: 0 title, 1 menu, 2 shop, 3 battle, 4 scene; -1 until
     * the first changeState.
     */
    int screenIndex = -1;
    public TextBox dialog;
    private SlideTransition transition;
    private ScriptParser parser;
    private Vector screens;
    private BaseCanvas currentScreen;
    /**
     * Makes the setup in init run once per GameScreen instance.
     */
    private boolean initialized = false;
    /**
     * Random offsets that paint applies while shake is on; update picks new values each frame.
     */
    private int shakeX = 0;
    private int shakeY = 0;
    private boolean shake = false;
    /**
     * Random encounters in updateFight happen only while this is true; command 58 sets it and save
     * slots keep it.
     */
    private boolean autoAdvance = true;
    public static Image tokenImage;
    public static Image cancelImage;
    // hash code of a script command name -> command number
    private static final int[][] commandCodes = {{113643, 0}, {-1361218025, 1}, {3237038, 2}, {97429520, 3},
            {-1059891784, 4}, {-1363789801, 5}, {3194945, 6}, {1004631328, 7}, {88498496, 8}, {-1637069502, 9},
            {-5706639, 10}, {3242771, 11}, {104079552, 12}, {2121976803, 13}, {107868, 14}, {1057679383, 15},
            {-1922130905, 16}, {1914661512, 17}, {-747849531, 18}, {1067838696, 19}, {1955342377, 20},
            {951543133, 21}, {1352940914, 22}, {-797241726, 23}, {1985579330, 24}, {-1800520736, 25},
            {1865269317, 26}, {861990307, 27}, {-2002044652, 28}, {109757585, 29}, {3237136, 30}, {109757182, 31},
            {109254796, 32}, {-1306084975, 33}, {3522941, 34}, {3327206, 35}, {108404047, 36}, {3529462, 37},
            {103655853, 38}, {96757808, 39}, {-1859183013, 40}, {1648456269, 41}, {1986030133, 42},
            {-909705013, 43}, {585718215, 44}, {1419108417, 45}, {111187026, 46}, {112201342, 47},
            {-679366008, 48}, {-679560777, 49}, {-679560776, 50}, {-1378228891, 51}, {-1313396661, 52},
            {97755795, 53}, {-905767035, 54}, {1344365487, 55}, {1979927289, 56}, {95467907, 57},
            {-120288704, 58}, {550689101, 59}, {1431111278, 60}, {1421917923, 61}, {-1081119371, 62},
            {107832673, 63}, {950398559, 64}};

    /**
     * Builds the sub-screens and queues the first script command on the first call; later calls
     * only clear the loading indicator.
     */
    public final void init() {

        try {

            // A repeat call must not rebuild the screens, because that would drop their state and
            // the queued scripts.
            if (initialized) {
                canvas.setLoading(false);
                return;
            }
            initialized = true;
            canvas.setLoading(true);
            parser = new ScriptParser(canvas);
            transition = new SlideTransition(canvas);
            dialog = new TextBox(this);
            screens = new Vector();
            canvas.menuScreen = new GameMenuScreen();
            canvas.battleScreen = new BattleScreen();
            canvas.shopScreen = new ShopScreen();
            canvas.scene = new Scene();
            canvas.titleScreen = new MainScreen();
            canvas.menuScreen.canvas = canvas;
            canvas.battleScreen.canvas = canvas;
            canvas.shopScreen.canvas = canvas;
            canvas.scene.canvas = canvas;
            canvas.titleScreen.canvas = canvas;
            // The order of these addElement calls fixes the screen numbers that changeState and
            // scripts use: 0 title, 1 menu, 2 shop, 3 battle, 4 scene.
            screens.addElement(canvas.titleScreen);
            screens.addElement(canvas.menuScreen);
            screens.addElement(canvas.shopScreen);
            screens.addElement(canvas.battleScreen);
            screens.addElement(canvas.scene);
            currentScreen = null;
            // Called here with false; command 62 calls it with true after changing the limit.
            GameUtil.saveSmsCount(false);
            commandQueue.clear();
            deferredQueue.clear();
            // Script execution starts from this one command once update finds the queue non-empty
            // and unlocked.
            commandQueue.add(new String[]{"init"});
            GameUtil.saveSetting(false, canvas, -1);
            // The stored volume is multiplied by 10 before it reaches the sound player; for
            // example, 5 becomes 50.
            canvas.sound.setVolume(GameUtil.soundVolume * 10);

            // These two images are optional: if loading fails, the exception is swallowed and the
            // fields stay as they were. cancelImageY is set to one less than the token image's
            // height.
            try {
                if ((tokenImage = Image.createImage("/tok.png")) != null)
                    GameUtil.cancelImageY = tokenImage.getHeight() - 1;
                cancelImage = Image.createImage("/tce.png");
            } catch (Exception exception1) {
            }
            canvas.setLoading(false);
            return;

        } catch (Exception exception) {
            // Any other setup failure goes to the error log instead of stopping the game; the
            // loading indicator may then stay on.
            ErrorLog.Fake(exception);
        }
    }

    /**
     * Sound is stopped before the MIDlet quits, so no player is left running.
     */
    public final void destroy() {
        canvas.sound.stopAll();
        Midlet.quit();
    }

    /**
     * Reads the game's settings from /set.prm, then the property, item and news files. The
     * settings fields are positional, so every read, including the discarded ones, must match the
     * file layout; adding or dropping one read shifts every later value. If a read throws, the
     * settings not yet read keep their defaults and loading goes on with the next files.
     */
    public final void loadData() {
        try {

            GameUtil.openResource("/set.prm");
            // hpMpGains is filled column by column: the file holds column 0 for groups 1, 2 and 3,
            // then column 1 for the same groups. Row 0 is never filled here.
            for (int i = 0; i < 2; i++) {
                for (int j1 = 1; j1 < 4; j1++)
                    GameUtil.hpMpGains[j1][i] = GameUtil.resourceStream.readUnsignedByte();
            }

            // Byte read only to keep the stream position.
            GameUtil.resourceStream.readUnsignedByte();
            GameUtil.enemyFleeChance = GameUtil.resourceStream.readUnsignedByte();
            titleArrowColor = GameUtil.resourceStream.readInt();
            GameUtil.escapeChance = GameUtil.resourceStream.readUnsignedByte();
            // Always five names in the file; any past the array's length are read and dropped, so
            // later fields stay aligned.
            for (int k1 = 0; k1 < 5; k1++)
                if (k1 < GameUtil.equipmentSlotNames.length)
                    GameUtil.equipmentSlotNames[k1] = GameUtil.resourceStream.readUTF();
                else
                    GameUtil.resourceStream.readUTF();

            GameUtil.versionString = null;
            GameUtil.versionString = GameUtil.resourceStream.readUTF();
            GameUtil.menuBorderColors[0] = GameUtil.resourceStream.readInt();
            GameUtil.menuBorderColors[1] = GameUtil.resourceStream.readInt();
            GameUtil.menuBorderColors[2] = GameUtil.resourceStream.readInt();
            GameUtil.textColor = GameUtil.resourceStream.readInt();
            GameUtil.highlightColor = GameUtil.resourceStream.readInt();
            GameUtil.borderColor = GameUtil.resourceStream.readInt();
            GameUtil.resourceStream.readUnsignedByte();
            GameUtil.magicLabel = GameUtil.resourceStream.readUTF();
            GameUtil.resourceStream.readUTF();
            GameUtil.resourceStream.readUTF();
            GameUtil.fightStepsMin = GameUtil.resourceStream.readUnsignedByte();
            GameUtil.fightStepsRange = GameUtil.resourceStream.readUnsignedByte();
            GameUtil.staggerOffset = GameUtil.resourceStream.readUnsignedByte();
            GameUtil.frameWidth = GameUtil.resourceStream.readShort();
            GameUtil.frameHeight = GameUtil.resourceStream.readShort();
            GameUtil.marginX = GameUtil.resourceStream.readShort();
            GameUtil.marginY = GameUtil.resourceStream.readShort();
            GameUtil.padding = GameUtil.resourceStream.readShort();
            GameUtil.dialogDefault = GameUtil.resourceStream.readUnsignedByte();
            GameUtil.playerSize = (byte) GameUtil.resourceStream.readUnsignedByte();
            GameUtil.slotPortraits = GameUtil.resourceStream.readUnsignedByte() == 1;
            GameUtil.loadingFrames = (byte) GameUtil.resourceStream.readUnsignedByte();
            GameUtil.smsIconFrames = (byte) GameUtil.resourceStream.readUnsignedByte();
            GameUtil.maxLevel = (byte) GameUtil.resourceStream.readUnsignedByte();
            // The array lengths decide how many values are read, so the file must hold exactly
            // that many.
            for (int l1 = 0; l1 < GameUtil.levelCostFactors.length; l1++)
                GameUtil.levelCostFactors[l1] = GameUtil.resourceStream.readInt();

            GameUtil.newsTextColor = GameUtil.resourceStream.readInt();
            for (int i2 = 0; i2 < GameUtil.statGains.length; i2++)
                GameUtil.statGains[i2] = GameUtil.resourceStream.readUnsignedByte();

            GameUtil.frameCounter = GameUtil.resourceStream.readInt();
            GameUtil.selectedColor = GameUtil.resourceStream.readInt();
            GameUtil.focusColor = GameUtil.resourceStream.readInt();
            // One byte sets both grid dimensions, so map tiles are square.
            GameUtil.gridHeight = GameUtil.gridWidth = GameUtil.resourceStream.readUnsignedByte();
            GameUtil.levelSpread = GameUtil.resourceStream.readUnsignedByte();
            int rewardCount = GameUtil.resourceStream.readUnsignedByte();
            GameUtil.levelRewards.removeAllElements();
            // The file gives level, kind, value and actor id; stepActor reads an entry as [0] value,
            // [1] kind, [2] level, [3] actor id.
            for (int i = 0; i < rewardCount; i++) {
                int level = GameUtil.resourceStream.readUnsignedByte();
                byte kind = GameUtil.resourceStream.readByte();
                int value = GameUtil.resourceStream.readUnsignedByte();
                int actorId = GameUtil.resourceStream.readUnsignedByte();
                int[] reward = new int[4];
                reward[0] = value;
                reward[1] = kind;
                reward[2] = level;
                reward[3] = actorId;
                GameUtil.levelRewards.addElement(reward);
            }

            // Exactly 18 labels follow; paint later draws label 0 on the type-4 transition.
            GameUtil.menuLabels = new String[18];
            for (int k3 = 0; k3 < GameUtil.menuLabels.length; k3++)
                GameUtil.menuLabels[k3] = GameUtil.resourceStream.readUTF();

            GameUtil.equipSlotCount = GameUtil.resourceStream.readUnsignedByte();
            GameUtil.smsEnabled = GameUtil.resourceStream.readBoolean();
            short word0;
            // Zero or negative stored values keep the defaults; for example, a stored 0 leaves
            // dialogRight unchanged. The next three fields follow the same rule.
            GameUtil.dialogRight = (word0 = GameUtil.resourceStream.readShort()) > 0 ? word0 : GameUtil.dialogRight;
            short word1;
            GameUtil.dialogRows = (word1 = GameUtil.resourceStream.readShort()) > 0 ? word1 : GameUtil.dialogRows;
            short word2;
            GameUtil.dialogX = (word2 = GameUtil.resourceStream.readShort()) > 0 ? word2 : GameUtil.dialogX;
            short word3;
            GameUtil.dialogY = (word3 = GameUtil.resourceStream.readShort()) > 0 ? word3 : GameUtil.dialogY;
            GameUtil.commandX = GameUtil.resourceStream.readShort();
            GameUtil.commandY = GameUtil.resourceStream.readShort();
            GameUtil.offsetX = GameUtil.resourceStream.readUnsignedByte();
            GameUtil.offsetY = GameUtil.resourceStream.readUnsignedByte();
            GameUtil.animPhase = GameUtil.resourceStream.readUnsignedByte();
            GameUtil.wapMenuRow = GameUtil.resourceStream.readUnsignedByte();
            GameUtil.shadowEnabled = GameUtil.resourceStream.readUnsignedByte() > 0;
            GameUtil.markerOffsetX = GameUtil.resourceStream.readShort();
        } catch (Exception exception1) {
        }

        // These two files are read outside the try block, so a failure while reading settings does
        // not skip them.
        GameUtil.openResource("/property.bin");
        ResourceCache.readProps(GameUtil.resourceStream);
        // The stream is dropped and a collection requested after each file, so only one resource
        // stream is held at a time.
        GameUtil.resourceStream = null;
        System.gc();
        GameUtil.openResource("/item.bin");
        ResourceCache.readItems(GameUtil.resourceStream);
        GameUtil.resourceStream = null;
        System.gc();

        try {

            // If opening leaves resourceStream null, news is set to null rather than an empty
            // list.
            GameUtil.openResource("/news");
            if (GameUtil.resourceStream != null) {
                // The entry count is a signed byte; a value above 127 reads as negative and adds
                // nothing to the list.
                byte byte1 = GameUtil.resourceStream.readByte();
                news = new Vector();
                for (int i1 = 0; i1 < byte1; i1++) {
                    news.addElement(GameUtil.resourceStream.readUTF());
                    news.addElement(GameUtil.resourceStream.readUTF());
                    news.addElement(GameUtil.resourceStream.readUTF());
                }

            } else {
                news = null;
            }
        } catch (Exception exception) {
            news = null;
        }

        GameUtil.resourceStream = null;
        GameUtil.saveMessage(false);
        GameUtil.saveFlags(false);

    }


    /**
     * Adds commands to commandQueue and returns false for null or empty input. With flag true,
     * everything already queued is taken out first, the new commands go in, and the old ones are
     * put back behind them. For example, queue [A, B] plus [X] with flag true gives [X, A, B];
     * with flag false it gives [A, B, X].
     */
    public final boolean queueCommands(Object[] ints, boolean flag) {
        if (ints == null || ints.length < 1) {
            return false;
        }
        // A single command arrives as a String array; wrapping it lets the loop below treat it as
        // an array of commands.
        if (ints instanceof String[]) {
            singleArgs[0] = ints;
            ints = singleArgs;
        }
        Object aobj[] = null;

        // with flag set, the new commands run before the ones already queued
        if (flag) {
            if (commandQueue.items.size() > 0) {
                aobj = new Object[commandQueue.items.size()];
                for (int l = 0; l < aobj.length; l++)
                    aobj[l] = commandQueue.poll();

            }
        }
        for (int k = 0; k < ints.length; k++) {
            String args[] = (String[]) ints[k];
            // "scene" and "fight" each get an "effect" command queued right before them (argument
            // 0 or 2), so that effect runs first.
            if (args[0].equals("scene")) {
                commandQueue.add(new String[]{
                    "effect", String.valueOf(0)
                });
            }
            if (args[0].equals("fight")) {
                commandQueue.add(new String[]{
                    "effect", String.valueOf(2)
                });
            }
            commandQueue.add(args);
        }
        if (aobj != null) {
            for (int i1 = 0; i1 < aobj.length; i1++)
                commandQueue.add((String[]) aobj[i1]);

        }
        return true;
    }

    /**
     * Runs queued commands in order until the queue is empty or a command leaves proceed false.
     * That command has started something that finishes over later frames, so the rest stays queued
     * for a later update.
     */
    public final void runScript() {
        if (waiting) {
            if (!dialog.background || dialog.isIdle())
                waiting = false;
            return;
        }
        nextCommand:
        while (true) {
            if (commandQueue.items.size() < 1)
                return;

            String args[] = (String[]) commandQueue.poll();
            // The condition text is parsed with operator precedence: operands go on engine.stack
            // and operators on engine.ops, and each pair of top operator and current character is
            // looked up in engine.table.
            if (args[0].equals("if")) {
                int depth = 1;
                ScriptParser engine = parser;
                String condition = args[1];
                engine.text = condition;
                engine.pos = 0;
                // end is the index of the last character, so pos <= end means characters remain.
                engine.end = condition.length() - 1;
                engine.stack.clear();
                engine.ops.clear();
                // 35 is '#', pushed as the bottom sentinel. The end of the text is also read as
                // '#', so evaluation stops when that sentinel is back on top with no input left.
                engine.ops.push(35);
                boolean passed;
                evaluate:
                while (true) {
                    if (engine.pos > engine.end && engine.ops.peek() == 35) {
                        passed = engine.stack.pop() > 0;
                        break;
                    }
                    char c2;
                    if (engine.pos <= engine.end)
                        c2 = engine.text.charAt(engine.pos);
                    else
                        c2 = '#';

                    int column;
                    // Any character that is not an operator starts an operand, which is evaluated
                    // and pushed at once.
                    if ((column = engine.operators.indexOf(c2)) < 0) {
                        int start = engine.pos;
                        // scan the operand name
                        // '%' is scanned too, so msg[%var%] is one operand.
                        for (char c3 = engine.text.charAt(engine.pos); engine.pos <= engine.end
                                && (c3 >= 'a' && c3 <= 'z' || c3 >= 'A' && c3 <= 'Z' || c3 >= '0' && c3 <= '9'
                                || c3 == '[' || c3 == ']' || c3 == ',' || c3 == '%')
                                && ++engine.pos <= engine.end; c3 = engine.text.charAt(engine.pos)) {
                        }
                        String s5 = engine.text;
                        int stop = engine.pos;
                        int l = start;
                        int k;
                        // Operand forms: event[n], item[a,b], choice, result, msg[n] or
                        // msg[%var%], money or money[n], status[n]; anything else is parsed as a
                        // number. Boolean forms push 1 or 0.
                        if (s5.indexOf("event[", l) == l) {
                            l += 6;
                            // For example, "event[12]" parses 12 between the bracket and ']' and
                            // pushes 1 if event 12 is recorded.
                            k = ResourceCache.hasEvent(GameUtil.parseIntAt(s5, l, s5.indexOf(']', l))) ? 1 : 0;
                        } else if (s5.indexOf("item[", l) == l) {
                            l += 5;
                            int close = s5.indexOf(']', l);
                            int comma = s5.indexOf(",", l);
                            // "item[3,2]" splits at the comma and asks hasItem(3, 2).
                            k = ResourceCache.hasItem(GameUtil.parseIntAt(s5, l, comma),
                                    GameUtil.parseIntAt(s5, comma + 1, close)) ? 1 : 0;
                        } else if (s5.indexOf("choice", l) == l) {
                            k = engine.canvas.gameScreen.counter;
                        } else if (s5.indexOf("result", l) == l) {
                            k = engine.canvas.gameScreen.result;
                        } else if (s5.indexOf("msg[", l) == l) {
                            l += 4;
                            int close = s5.indexOf(']', l);
                            int j5;
                            // %var% takes the index from smsVar, which command 54 sets, so one
                            // script can test whichever entry was chosen earlier.
                            if (s5.substring(l, close).equals("%var%"))
                                j5 = GameUtil.smsVar;
                            else
                                j5 = GameUtil.parseIntAt(s5, l, close);
                            k = GameUtil.messageBuffer[j5] == 1 ? 1 : 0;
                        } else if (s5.indexOf("money", l) == l) {
                            l += 5;
                            if (s5.charAt(l) == '[') {
                                int j5 = GameUtil.parseIntAt(s5, l + 1, s5.indexOf(']', l + 1));
                                // The bracketed value is added to money, so "money[50]>200" is
                                // true once money exceeds 150.
                                k = j5 + engine.canvas.gameScreen.money;
                            } else {
                                k = engine.canvas.gameScreen.money;
                            }
                        } else if (s5.indexOf("status[", l) == l) {
                            l += 7;
                            int k3;
                            // Index 0..6 selects one field of actor 0: status, spawnX, spawnY,
                            // tileX, tileY, animFrame, animStep. Any other index gives -1.
                            k = (k3 = GameUtil.parseIntAt(s5, l, s5.indexOf(']', l))) == 0 ? (int) engine.canvas.scene.actorAt(0).status
                                    : k3 == 1 ? (int) engine.canvas.scene.actorAt(0).spawnX
                                    : k3 == 2 ? (int) engine.canvas.scene.actorAt(0).spawnY
                                    : k3 == 3 ? (int) engine.canvas.scene.actorAt(0).tileX
                                    : k3 == 4 ? (int) engine.canvas.scene.actorAt(0).tileY
                                    : k3 == 5 ? (int) engine.canvas.scene.actorAt(0).animFrame
                                    : k3 == 6 ? (int) engine.canvas.scene.actorAt(0).animStep : -1;
                        } else {
                            // Plain numbers such as "3" are parsed between the operand's start and
                            // the scan's stop position.
                            k = GameUtil.parseIntAt(s5, l, stop);
                        }
                        engine.stack.push(k);
                        continue;
                    }
                    // The table entry decides the step: '<' shifts the operator, '=' pops a
                    // matched pair, '>' reduces the top operator, and 'E' marks an invalid pair,
                    // which makes the whole condition false.
                    switch (engine.table[engine.operators.indexOf(engine.ops.peek())][column]) {
                        case 60: // '<'
                            engine.ops.push(c2);
                            engine.pos++;
                            continue;

                        case 61: // '='
                            engine.ops.pop();
                            engine.pos++;
                            continue;

                        case 62: // '>'
                        {
                            // '!' (33) is unary, so only one operand is popped for it.
                            int l3 = engine.ops.pop();
                            int l1 = 0;
                            if (l3 != 33)
                                l1 = engine.stack.pop();
                            int j2 = engine.stack.pop();
                            switch (l3) {
                                case 33: // '!'
                                    // Values above 0 count as true; '!' turns 0 or a negative
                                    // value into 1 and a positive value into 0.
                                    j2 = j2 > 0 ? 0 : 1;
                                    break;

                                case 38: // '&'
                                    j2 = j2 > 0 && l1 > 0 ? 1 : 0;
                                    break;

                                case 60: // '<'
                                    j2 = j2 < l1 ? 1 : 0;
                                    break;

                                case 61: // '='
                                    j2 = j2 == l1 ? 1 : 0;
                                    break;

                                case 62: // '>'
                                    j2 = j2 > l1 ? 1 : 0;
                                    break;

                                case 124: // '|'
                                    // '|' gives 0 only when both sides are 0 or below.
                                    j2 = j2 <= 0 && l1 <= 0 ? 0 : 1;
                                    break;

                                default:
                                    break;
                            }
                            engine.stack.push(j2);
                            continue;
                        }

                        case 69: // 'E'
                            passed = false;
                            break evaluate;

                        default:
                            continue;
                    }
                }
                // depth counts nested ifs, so the skip stops at the matching end. For example, "if
                // A / if B / end / end" with A false: the inner if raises depth to 2, the first
                // end lowers it to 1, and the second end stops the skip.
                if (!passed) {
                    // skip to the matching "end"
                    String[] skipped;
                    do {
                        if ((skipped = (String[]) commandQueue.poll())[0].equals("if"))
                            depth++;
                        if (skipped[0].equals("end"))
                            depth--;
                    } while (skipped != null && depth != 0);
                    continue nextCommand;
                }
            }
            // An "end" reached after a true condition does nothing.
            if (args[0].equals("end"))
                continue;
            commandRan = true;
            int command = -1;
            // Commands are matched by String.hashCode against commandCodes; a name with no match
            // is skipped silently.
            int hash = args[0].hashCode();
            for (int l2 = 0; l2 < commandCodes.length; l2++) {
                if (hash == commandCodes[l2][0]) {
                    command = commandCodes[l2][1];
                    break;
                }
            }

            if (command == -1) {
                continue;
            }
            boolean proceed;
            // proceed false means the command started a dialog, transition, screen change, scroll
            // or wait. runScript returns, and update calls it again once locks are released and
            // waitTicks is 0.
            switch (command) {
                case 0:
                    // args[1] is the speaker actor id and args[2] the text; there are no choices
                    // and the box is the normal bottom one.
                    say(Integer.parseInt(args[1]), args[2], null, false);
                    proceed = false;
                    break;

                case 1:
                {
                    String s15;
                    // A fifth argument names the application property "GameInfo-Text" plus a
                    // number; if that property exists, it replaces the text. For example,
                    // args[4]="2" reads GameInfo-Text2. args[3] is the choice string.
                    if (args.length >= 5 && (s15 = Midlet.getProperty((new StringBuffer()).append("GameInfo-Text")
                            .append(Integer.parseInt(args[4])).toString())) != null)
                        args[2] = s15;
                    say(Integer.parseInt(args[1]), args[2], args[3], false);
                    proceed = false;
                    break;
                }

                case 2:
                    // Centred popup. With only the text it is framed with the default duration;
                    // args[2] sets the duration and hides the frame; a fourth argument equal to 1
                    // brings the frame back (id -1 instead of -2).
                    if (args.length <= 2)
                        say(-1, args[1], null, true);
                    else if (args.length <= 3)
                        say(-2, args[1], null, true, Integer.parseInt(args[2]));
                    else if (args.length <= 4)
                        say(Integer.parseInt(args[3]) == 1 ? -1 : -2, args[1], null, true, Integer.parseInt(args[2]));
                    proceed = false;
                    break;

                case 3:
                    enterMap(args);
                    proceed = false;
                    break;

                case 4:
                {
                    int k6;
                    // Script 0 starts a new party, so both member lists are emptied before its
                    // commands are put ahead of what remains.
                    if ((k6 = Integer.parseInt(args[1])) == 0) {
                        actors.removeAllElements();
                        pendingActors.removeAllElements();
                    }
                    queueCommands(ResourceCache.getScript(k6), true);
                    proceed = true;
                    break;
                }

                case 5:
                    // Fields are split on '/' and ','; addSprite later reads such a slot as the
                    // actor's Object array.
                    slots[Integer.parseInt(args[1])] = GameUtil.splitFields(args[2], '/', ',');
                    proceed = true;
                    break;

                case 6:
                    // Drops all remaining commands, including those after this one.
                    commandQueue.clear();
                    proceed = false;
                    break;

                case 7:
                case 8:
                    // Both codes set the encounter step range, then refresh the scene.
                    GameUtil.fightStepsMin = Integer.parseInt(args[1]);
                    GameUtil.fightStepsRange = Integer.parseInt(args[2]);
                    canvas.scene.refresh();
                    proceed = true;
                    break;

                case 9:
                case 10:
                {
                    GameUtil.versionString = null;
                    TileLayoutTable picture;
                    // The picture name is kept in versionString, which saveGame writes and
                    // loadScene uses for the player's picture; the player changes at once only if
                    // the name is registered.
                    if ((picture = ResourceCache.getPicture(GameUtil.versionString = args[1])) != null)
                        canvas.scene.actorAt(0).setPicture(picture);
                    proceed = true;
                    break;
                }

                case 11:
                    ResourceCache.addItem(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                    proceed = true;
                    break;

                case 12:
                    // Money may leave the 0..99999 range here; update clamps it back.
                    money += Integer.parseInt(args[1]);
                    proceed = true;
                    break;

                case 13:
                {
                    // Only sets the actor's blocked flag and refreshes; proceed false so the
                    // script resumes on a later update.
                    Actor actor = canvas.scene.actorAt(Integer.parseInt(args[1]));
                    actor.blocked = true;
                    canvas.scene.refresh();
                    proceed = false;
                    break;
                }

                case 14:
                {
                    Scene level1 = canvas.scene;
                    // args: layer, tile x, tile y, tile number. Layer 0 also draws the new tile
                    // into the current drawing layer, offset by one grid cell; for example, with
                    // gridWidth 16 and origin (0,0), tile (2,3) is drawn at (48,64). Tile values
                    // of 0 or less are only stored, not drawn.
                    int layer = Integer.parseInt(args[1]);
                    int tileX = Integer.parseInt(args[2]);
                    int tileY = Integer.parseInt(args[3]);
                    int tile = Integer.parseInt(args[4]);
                    byte[] cells;
                    switch (layer) {
                        case 0:
                            cells = level1.layerA;
                            if (tile > 0) {
                                int x = level1.originX + (tileX + 1) * GameUtil.gridWidth;
                                int y = level1.originY + (tileY + 1) * GameUtil.gridWidth;
                                ResourceCache.getFont(level1.mapPic).drawClipped(level1.layers[level1.currentLayer], tile, x, y);
                            }
                            break;
                        case 1:
                            cells = level1.layerB;
                            break;
                        default:
                            cells = level1.layerC;
                            break;
                    }
                    // Cells are stored row by row, so tile (x, y) sits at index y × width + x.
                    cells[tileY * level1.width + tileX] = (byte) tile;
                    level1.dirty = true;
                    proceed = true;
                    break;
                }

                case 15:
                    // Stores a queue built from the split fields; command 16 and addSprite take it
                    // as an actor's path.
                    slots[Integer.parseInt(args[1])] = new RoundRobinQueue(GameUtil.splitFields(args[2], '/', ','));
                    proceed = true;
                    break;

                case 16:
                    // The source slot must hold a RoundRobinQueue (set by command 15), or the cast
                    // throws.
                    canvas.scene.actorAt(Integer.parseInt(args[1])).setPath((RoundRobinQueue) slots[Integer.parseInt(args[2])]);
                    proceed = false;
                    break;

                case 17:
                {
                    Scene scene = canvas.scene;
                    Actor player = canvas.scene.actorAt(Integer.parseInt(args[1]));
                    scene.playerActor = player;
                    proceed = true;
                    break;
                }

                case 18:
                {
                    // Scrolls the view to tile (args[1], args[2]) at speed args[3]. The target is
                    // the tile's pixel position minus half of gridHeight and half of playerSize;
                    // with both grid sizes 16 and playerSize 24, tile (5,4) gives (72,52).
                    // Clearing playerActor stops the view following the player, and the lock is
                    // only taken if no scroll is already running.
                    int j3 = Integer.parseInt(args[1]);
                    int l3 = Integer.parseInt(args[2]);
                    int k5 = Integer.parseInt(args[3]);
                    Scene level = canvas.scene;
                    int xPos = j3 * GameUtil.gridWidth - GameUtil.gridHeight / 2;
                    int yPos = l3 * GameUtil.gridWidth - GameUtil.playerSize / 2;
                    if (!level.scrolling) {
                        level.scrollX = xPos;
                        level.scrollY = yPos;
                        level.scrollSpeed = k5;
                        level.playerActor = null;
                        level.scrolling = true;
                        level.canvas.gameScreen.lockCount++;
                    }
                    proceed = false;
                    break;
                }

                case 19:
                    // addSprite decides whether the script waits: it returns false only for a
                    // sprite that got a path.
                    proceed = addSprite(args);
                    break;

                case 20:
                {
                    Scene scene = canvas.scene;
                    Actor actor;
                    if ((actor = scene.actorAt(Integer.parseInt(args[1]))) != null) {
                        actor.reset();
                        // Reset first, then removed from the scene's actor list.
                        scene.actors.removeElementAt(scene.actors.indexOf(actor));
                    }
                    proceed = true;
                    break;
                }

                case 21:
                    canvas.scene.actorAt(Integer.parseInt(args[1])).setState(ResourceCache.getState(args[2]));
                    proceed = true;
                    break;

                case 22:
                {
                    // Moves an actor to a tile: reset, pixel position from the tile, one state
                    // tick, then facing args[4] applied to both direction and select.
                    int j5 = Integer.parseInt(args[1]);
                    int k5 = Integer.parseInt(args[2]);
                    int l3 = Integer.parseInt(args[3]);
                    byte byte2 = (byte) Integer.parseInt(args[4]);
                    Actor p = canvas.scene.actorAt(j5);
                    p.reset();
                    p.x = k5 * GameUtil.gridWidth;
                    p.y = l3 * GameUtil.gridWidth;
                    p.state.onTick(p);
                    p.direction = byte2;
                    p.select(byte2);
                    proceed = true;
                    break;
                }

                case 23:
                {
                    // A member set aside by command 25 comes back with its saved state; otherwise
                    // a new Level is created for the id.
                    boolean flag7 = false;
                    int j5 = Integer.parseInt(args[1]);
                    for (int k5 = 0; k5 < pendingActors.size(); k5++) {
                        if (((Level) pendingActors.elementAt(k5)).id == j5) {
                            actors.addElement(pendingActors.elementAt(k5));
                            pendingActors.removeElementAt(k5);
                            flag7 = true;
                            break;
                        }
                    }
                    if (!flag7) {
                        actors.addElement(new Level(j5, false));
                    }
                    proceed = true;
                    break;
                }

                case 24:
                    // Portrait for speaker 0: any old one is unloaded, then /system/4_<n>.png is
                    // stored as "say_head"; for example, "7" loads /system/4_7.png. The value -1
                    // only unloads.
                    if (args[1] != null) {
                        if (ResourceCache.getFont("say_head") != null || Integer.parseInt(args[1]) == -1)
                            ResourceCache.unload("say_head");
                        if (Integer.parseInt(args[1]) != -1)
                            ResourceCache.store(GameUtil.loadImage((new StringBuffer()).append("/system/4_")
                                    .append(args[1]).append(".png").toString()), "say_head");
                    }
                    proceed = true;
                    break;

                case 25:
                {
                    // Copies the first member with this id into pendingActors; it stays in actors
                    // too.
                    int k_2 = Integer.parseInt(args[1]);
                    for (int i_ = 0; i_ < actors.size(); i_++) {
                        Level member;
                        if ((member = (Level) actors.elementAt(i_)).id == k_2) {
                            pendingActors.addElement(member);
                            break;
                        }
                    }
                    proceed = true;
                    break;
                }

                case 26:
                {
                    // Removes only the first member with the id.
                    int p = Integer.parseInt(args[1]);
                    for (int k_1 = 0; k_1 < actors.size(); k_1++) {
                        if (((Level) actors.elementAt(k_1)).id == p) {
                            actors.removeElementAt(k_1);
                            break;
                        }
                    }
                    proceed = true;
                    break;
                }

                case 27:
                {
                    int j_1 = Integer.parseInt(args[1]);
                    for (int k_ = 0; k_ < pendingActors.size(); k_++) {
                        if (((Level) pendingActors.elementAt(k_)).id == j_1) {
                            pendingActors.removeElementAt(k_);
                            break;
                        }
                    }
                    proceed = true;
                    break;
                }

                case 28:
                {
                    // Gives actor 0 the sprite "sprite_" plus args[1], and loads it only if the
                    // scene does not list that name yet.
                    spriteName = (new StringBuffer()).append("sprite_").append(args[1]).toString();
                    Scene scene = canvas.scene;
                    String name = spriteName;
                    Actor player;
                    if ((player = scene.actorAt(0)) != null) {
                        player.spriteName = name;
                        if (scene.spriteNames.indexOf(name) == -1) {
                            ResourceCache.load(name, GameUtil.gridHeight, player.width);
                            scene.spriteNames.addElement(name);
                        }
                    }
                    proceed = true;
                    break;
                }

                case 29:
                    // Sets or restores two stats for the whole party at once.
                    setActorDirection(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                    proceed = true;
                    break;

                case 30:
                {
                    // Registers the named layouts and behaviors, loads events and the system
                    // images, then opens the title screen. Any exception leaves proceed false
                    // without changing screen.
                    GameScreen screen = this;
                    canvas.setLoading(true);
                    try {
                        // Each layout is registered under its own description string, so
                        // getPicture and addSprite can find it by that name.
                        ResourceCache.register("1*1*1", new TileLayoutTable("1*1*1"));
                        ResourceCache.register("4*1*1", new TileLayoutTable("4*1*1"));
                        ResourceCache.register("4*2*2", new TileLayoutTable("4*2*2"));
                        ResourceCache.register("still", new Behavior(screen));
                        ResourceCache.register("manual", new ActionState(screen));
                        ResourceCache.register("1*2*2", new TileLayoutTable("1*2*2"));
                        ResourceCache.register("4*2*3", new TileLayoutTable("4*2*3"));
                        ResourceCache.register("4*2*4", new TileLayoutTable("4*2*4"));
                        ResourceCache.register("auto", new AutoBehavior(screen));
                        ResourceCache.register("serial", new SerialBehavior(screen));
                        if (GameUtil.loadingFrames != 0) {
                            int frames;
                            // A negative loadingFrames still gives the frame count as its absolute
                            // value. The sign only changes how paintLoading lays out the icon.
                            if ((frames = GameUtil.loadingFrames) < 0) {
                                frames = -frames;
                            }
                            ResourceCache.loadStrip("system_18", frames);
                            GameUtil.loadingIcon = ResourceCache.getFont("system_18");
                        }
                        if (GameUtil.smsIconFrames > 0) {
                            ResourceCache.loadStrip("system_19", GameUtil.smsIconFrames);
                            GameUtil.smsIcon = ResourceCache.getFont("system_19");
                        }
                        GameUtil.openResource("/event.bin");
                        ResourceCache.readEvents(GameUtil.resourceStream);
                        GameUtil.resourceStream = null;
                        System.gc();
                        ResourceCache.load("system_10", 12, 12);
                        ResourceCache.loadStrip("system_11", 11);
                        // Character spacing and digit height come from the frame size of the
                        // system_11 strip.
                        GameUtil.charSpacing = ResourceCache.getFont("system_11").getFrameWidth();
                        GameUtil.digitHeight = ResourceCache.getFont("system_11").getFrameHeight();
                        ResourceCache.loadStrip("system_12", 4);
                        ResourceCache.loadSingle("system_14");
                        ResourceCache.loadSingle("system_15");
                        ResourceCache.loadStrip("system_16", 3);
                        ResourceCache.loadSingle("system_1");
                        ResourceCache.loadSingle("system_8");
                        ResourceCache.loadSingle("system_9");
                        ResourceCache.loadStrip("system_5", 11);
                        if (GameUtil.smsEnabled) {
                            ResourceCache.loadSingle("system_27");
                            // Loaded only when SMS is enabled in the settings.
                            GameUtil.cheatImage = ResourceCache.getFont("system_27").image;
                        }
                        screen.canvas.setLoading(false);
                        screen.changeState(0, 0);
                        proceed = false;
                    } catch (Exception exception) {
                        proceed = false;
                    }
                    break;
                }

                case 31:
                    canvas.sound.stopAll();
                    // Stops sound before switching to screen args[1].
                    changeState(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                    proceed = true;
                    break;

                case 32:
                    canvas.sound.stopAll();
                    // args[2] and args[3] are passed twice, as the player's tile and as the spawn
                    // point; args[4] becomes the player's direction.
                    loadScene(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]),
                            Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]));
                    proceed = true;
                    break;

                case 33:
                    setCursor(Integer.parseInt(args[1]));
                    proceed = false;
                    break;

                case 34:
                {
                    // Saves to slot args[1], or slot 1 when no slot is given, forcing the save
                    // even where the scene forbids it; result is 1 on success and 0 otherwise.
                    int slot = 1;
                    if (args.length >= 2)
                        slot = Integer.parseInt(args[1]);
                    result = saveGame(slot, true) ? 1 : 0;
                    proceed = true;
                    break;
                }

                case 35:
                {
                    int slot = 1;
                    if (args.length >= 2)
                        slot = Integer.parseInt(args[1]);
                    // Loads slot args[1], or slot 1, and reports success in result.
                    result = loadGame(slot) ? 1 : 0;
                    proceed = true;
                    break;
                }

                case 36:
                    canvas.sound.stopAll();
                    canvas.resetGame();
                    proceed = false;
                    break;

                case 37:
                    showSelection(args);
                    proceed = false;
                    break;

                case 38:
                    // Writes args[2] into the first empty skill of member args[1].
                    addActorValue(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                    proceed = true;
                    break;

                case 39:
                {
                    // The item is added to the inventory before it is equipped, and only when
                    // member args[2] exists.
                    Level target = null;
                    int id = Integer.parseInt(args[2]);
                    for (int j_2 = 0; j_2 < actors.size(); j_2++) {
                        if (((Level) actors.elementAt(j_2)).id == id) {
                            target = (Level) actors.elementAt(j_2);
                            break;
                        }
                    }
                    if (target != null) {
                        ResourceCache.addItem(Integer.parseInt(args[1]), 1);
                        target.equip(ResourceCache.getItem(Integer.parseInt(args[1])), true);
                    }
                    proceed = true;
                    break;
                }

                case 40:
                    canvas.sound.playAt(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                    proceed = true;
                    break;

                case 41:
                    canvas.sound.stopAll();
                    proceed = true;
                    break;

                case 42:
                    // Type-5 transition with args[1] as its target; proceed false makes the script
                    // wait for it.
                    if (args[1] != null)
                        transition.start(5, Integer.parseInt(args[1]), 0);
                    proceed = false;
                    break;

                case 43:
                {
                    // Lighting command, ignored when offsetY is 0. With colour arguments it starts
                    // a type-7 fade to level args[1] at step args[5] (default 1). Otherwise it
                    // sets the level directly, and level 0 turns the scene light off.
                    if (GameUtil.offsetY == 0) {
                        proceed = true;
                        break;
                    }
                    int j_3 = 1;
                    if (args.length >= 3) {
                        GameUtil.lightColor[0] = Integer.parseInt(args[2]);
                        GameUtil.lightColor[1] = Integer.parseInt(args[3]);
                        GameUtil.lightColor[2] = Integer.parseInt(args[4]);
                        if (args.length >= 6)
                            j_3 = Integer.parseInt(args[5]);
                        transition.start(7, Integer.parseInt(args[1]), j_3);
                        proceed = false;
                        break;
                    }
                    GameUtil.lightLevel = Integer.parseInt(args[1]);
                    if (GameUtil.lightLevel == 0)
                        canvas.scene.lightOn = false;
                    proceed = false;
                    break;
                }

                case 44:
                {
                    Scene scene = canvas.scene;
                    int j1 = Integer.parseInt(args[1]);
                    boolean b = Integer.parseInt(args[2]) != 0;
                    scene.actorAt(j1).visible = b;
                    proceed = true;
                    break;
                }

                case 45:
                    // Packs the colour as red << 16 | green << 8 | blue; for example, 255, 128, 0
                    // gives 0xFF8000.
                    GameUtil.menuBorderColors[Integer.parseInt(args[1])] = Integer.parseInt(args[2]) << 16
                            | Integer.parseInt(args[3]) << 8 | Integer.parseInt(args[4]);
                    proceed = true;
                    break;

                case 46:
                {
                    Actor player;
                    if ((player = canvas.scene.actorAt(Integer.parseInt(args[1]))) != null)
                        player.priority = (byte) Integer.parseInt(args[2]);
                    proceed = true;
                    break;
                }

                case 47:
                    shake = Integer.parseInt(args[1]) != 0;
                    proceed = true;
                    break;

                case 48:
                    waiting = true;
                    proceed = false;
                    break;

                case 49:
                    // Commands 49 to 52 store custom dialog geometry. Values of 0 or less fall
                    // back to the GameUtil defaults when say() lays out the box.
                    dialog.customX = Integer.parseInt(args[1]);
                    proceed = true;
                    break;

                case 50:
                    dialog.customY = Integer.parseInt(args[1]);
                    proceed = true;
                    break;

                case 51:
                    dialog.customRows = Integer.parseInt(args[1]);
                    proceed = true;
                    break;

                case 52:
                    dialog.customRight = Integer.parseInt(args[1]);
                    proceed = true;
                    break;

                case 53:
                    // With fewer than three arguments, debugMode and background are turned off.
                    // Turning background on also freezes actor 0 with the "still" behavior.
                    dialog.customLayout = Integer.parseInt(args[1]) != 0;
                    if (args.length >= 3 && args[2] != null)
                        GameUtil.debugMode = Integer.parseInt(args[2]) != 0;
                    if (args.length >= 4 && args[3] != null) {
                        dialog.background = Integer.parseInt(args[3]) != 0;
                        if (dialog.background)
                            canvas.scene.actorAt(0).setState(ResourceCache.getState("still"));
                    }
                    if (args.length < 3) {
                        GameUtil.debugMode = false;
                        dialog.background = false;
                    }
                    proceed = false;
                    break;

                case 54:
                    GameUtil.smsVar = (byte) Integer.parseInt(args[1]);
                    proceed = true;
                    break;

                case 55:
                {
                    // Shows the intro text for message n before a payment step. It is skipped when
                    // SMS is off, or when args[2] is 1 and entry n is already marked as done.
                    if (!GameUtil.smsEnabled) {
                        proceed = true;
                        break;
                    }
                    int k_3;
                    if (args[1].equals("%var%"))
                        k_3 = GameUtil.smsVar;
                    else
                        k_3 = Integer.parseInt(args[1]);
                    if (args.length > 2 && Integer.parseInt(args[2]) == 1 && GameUtil.messageBuffer[k_3] == 1) {
                        proceed = true;
                        break;
                    }
                    String p_;
                    if ((p_ = Midlet.getProperty((new StringBuffer()).append("SMS-Intro").append(k_3).toString())) != null)
                        queueCommands(new String[]{"say", "-1", p_}, true);
                    proceed = true;
                    break;
                }

                case 56:
                {
                    // result ends as 0 when SMS is off, sending failed or no billing code exists;
                    // 3 when entry n was already marked, so nothing is sent; 1 when a message was
                    // sent. A fourth argument other than 1 sends without marking the entry.
                    result = 0;
                    if (!GameUtil.smsEnabled) {
                        proceed = true;
                        break;
                    }
                    result = 3;
                    boolean remember = true;
                    int i_1;
                    if (args[1].equals("%var%"))
                        i_1 = GameUtil.smsVar;
                    else
                        i_1 = Integer.parseInt(args[1]);
                    if (GameUtil.messageBuffer[i_1] == 0) {
                        String s3;
                        if ((s3 = Midlet.getProperty((new StringBuffer()).append("SMS-Billing-Code").append(i_1)
                                .toString())) != null) {
                            // The property is decoded before sending; the send then uses
                            // GameUtil.smsNumber and smsCode.
                            GameUtil.decodeAndLoad(s3);
                            if (GameUtil.sendSms(GameUtil.smsNumber, GameUtil.smsCode)) {
                                if (args.length >= 4) {
                                    remember = Integer.parseInt(args[3]) == 1;
                                }
                                if (remember) {
                                    GameUtil.messageBuffer[i_1] = 1;
                                    GameUtil.saveMessage(true);
                                }
                                result = 1;
                            } else {
                                result = 0;
                            }
                        } else {
                            result = 0;
                        }
                    }
                    // Both commands are put in front of the queue, so the second ends up first:
                    // [say, reset, ...]. The failure text is shown before "reset" runs.
                    if (result == 0 && Integer.parseInt(args[2]) == 0) {
                        queueCommands(new String[]{"reset"}, true);
                        String s2;
                        if ((s2 = Midlet.getProperty("SMS-Faile")) == null) {
                            queueCommands(new String[]{"say", "-1",
                                    "\u53D1\u9001\u77ED\u4FE1\u5931\u8D25,\u65E0\u6CD5\u7EE7\u7EED\u6E38\u620F\uFF0C\u6E38\u620F\u5C06\u9000\u51FA\u3002"},
                                    true);
                        } else {
                            queueCommands(new String[]{"say", "-1", s2}, true);
                        }
                    }
                    proceed = true;
                    break;
                }

                case 57:
                    // Sets the frame countdown; update holds the script until it reaches 0.
                    waitTicks = Integer.parseInt(args[1]);
                    proceed = false;
                    break;

                case 58:
                    autoAdvance = Integer.parseInt(args[1]) == 1;
                    canvas.scene.refresh();
                    proceed = false;
                    break;

                case 59:
                    canvas.scene.cursorOn = Integer.parseInt(args[1]) != 0;
                    proceed = true;
                    break;

                case 60:
                    frameRate = Integer.parseInt(args[1]);
                    proceed = false;
                    break;

                case 61:
                    // Forces result to 1 and pauses the script until the next update.
                    result = 1;
                    proceed = false;
                    break;

                case 62:
                    GameUtil.smsLimit = Integer.parseInt(args[1]);
                    GameUtil.saveSmsCount(true);
                    proceed = false;
                    break;

                case 63:
                {
                    // Opens the two-option popup with text from property SMS-Intro<n>, or a
                    // built-in fallback. The text area is 240 wide and ends above the button row.
                    // The soft keys in handleKey set result to 1 or 0 and release the lock pair
                    // taken here.
                    GameUtil.choiceOpen = 1;
                    choiceBox = new HelpScreen();
                    String s;
                    if ((s = Midlet.getProperty((new StringBuffer()).append("SMS-Intro")
                            .append(Integer.parseInt(args[1])).toString())) == null)
                        s = "\u7F3A\u5C11\u63D0\u793A\u4FE1\u606F";
                    panelImage = GameUtil.loadImage("/bean.png");
                    buttons = null;
                    buttons = new Image[2];
                    buttons[0] = GameUtil.loadImage("/nok.png");
                    buttons[1] = GameUtil.loadImage("/nce.png");
                    choiceBox.showText(s, 0, 2, 240, 320 - buttons[1].getHeight() - 4, 20);
                    lockCount++;
                    blockCount++;
                    proceed = false;
                    break;
                }

                case 64:
                    // Shown at most once; freeSmsUsed is set and saved after a successful send in
                    // update.
                    if (!GameUtil.freeSmsUsed) {
                        freeSmsOffer = true;
                        GameUtil.offerCursor = 0;
                        GameUtil.offerState = 0;
                        offerImage = GameUtil.loadImage("/freesms.png");
                        lockCount++;
                        blockCount++;
                    }
                    proceed = false;
                    break;

                default:
                    proceed = true;
                    break;
            }

            // A waiting command ends this call; the remaining commands stay queued.
            if (!proceed)
                return;
        }
    }

    /**
     * Finds the first member with id i and writes j into its first skill slot that holds 0. If the
     * member does not exist or has no empty slot, nothing changes.
     */
    private void addActorValue(int i, int j) {
        for (int k = 0; k < actors.size(); k++) {
            Level member;
            if ((member = (Level) actors.elementAt(k)).id == i) {
                for (int l = 0; l < member.skills.length; l++) {
                    if (member.skills[l] == 0) {
                        member.skills[l] = (short) j;
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Sets up a battle. It reads the map from /mapdata entry |args[3]|, draws its tiles into the
     * scene's layer 0, adds every party member and args[4] enemies as units, then waits 16 frames
     * and switches to screen 3. A negative args[3] selects its own picture "mappic_<n>"; otherwise
     * the battle reuses the scene's map picture.
     */
    private void enterMap(String args[]) {
        mapNumber = Integer.parseInt(args[1]);
        spawnIndex = Integer.parseInt(args[2]);
        GameUtil.openResourceIndexed("/mapdata", Math.abs(Integer.parseInt(args[3])));
        // The sign is kept in mapPicId only as a marker; it is made positive again before the
        // picture is loaded.
        if (Integer.parseInt(args[3]) < 0)
            canvas.battleScreen.mapPicId = Integer.parseInt(args[3]);
        canvas.battleScreen.mapPicName = null;
        canvas.battleScreen.mapPicName = canvas.scene.mapPic;
        BattleScreen bs = canvas.battleScreen;
        DataInputStream dis = GameUtil.resourceStream;
        try {
            bs.mapWidth = dis.readInt();
            bs.mapHeight = dis.readInt();
            // Byte read to keep the stream aligned with the tile data.
            dis.readByte();
            int i = bs.mapWidth;
            int j = bs.mapHeight;
            // The draw loop below visits at most 240 columns and 320 rows, while the full tile
            // array is still read.
            if (bs.mapWidth > 240)
                i = 240;
            if (bs.mapHeight > 320)
                j = 320;
            int size = bs.mapHeight * bs.mapWidth;
            bs.tiles = null;
            bs.tiles = new byte[size];
            dis.readFully(bs.tiles, 0, bs.mapWidth * bs.mapHeight);
            bs.mapImage = null;
            if (bs.mapPicId < 0) {
                bs.mapPicId = -bs.mapPicId;
                ResourceCache.load((new StringBuffer()).append("mappic_").append(bs.mapPicId).toString(),
                        GameUtil.gridWidth, GameUtil.gridWidth);
                bs.mapImage = ResourceCache.getFont((new StringBuffer()).append("mappic_").append(bs.mapPicId).toString());
            } else {
                bs.mapImage = ResourceCache.getFont(bs.mapPicName);
            }
            int i1 = 0;
            for (int l = 0; l < j; l++) {
                int k1 = 0;
                int k = l * bs.mapWidth;
                for (int j1 = 0; j1 < i; j1++) {
                    byte tile = bs.tiles[k + j1];
                    int t;
                    // Tile bytes are mapped through the scene's tileIndex, and values of 0 or less
                    // leave the cell undrawn.
                    if ((t = bs.canvas.scene.tileIndex(tile)) > 0)
                        bs.mapImage.drawClipped(bs.canvas.scene.layers[0], t, k1, i1);
                    k1 += GameUtil.gridWidth;
                }
                i1 += GameUtil.gridWidth;
            }
        } catch (Exception exception) {
        }
        GameUtil.resourceStream = null;
        for (int i = 0; i < actors.size(); i++) {
            Level member = (Level) actors.elementAt(i);
            // Each member restarts its animation before it becomes a battle unit.
            member.animIndex = 0;
            canvas.battleScreen.addUnit(member);
        }

        int l2 = Integer.parseInt(args[4]);
        // Enemy ids follow the count; for example, args[4]="2", args[5]="7", args[6]="9" adds
        // units 7 and 9.
        for (int i1 = 0; i1 < l2; i1++)
            canvas.battleScreen.addUnit(new Level(Integer.parseInt(args[i1 + 5]), true));

        waitTicks = 16;
        changeState(3, 0);
    }

    /**
     * Mode 0 fills the shop with the listed item ids, each with subPage 2, for buying; any other
     * mode switches to selling and keeps the old list. Both modes open screen 2.
     */
    private void showSelection(String args[]) {
        if (Integer.parseInt(args[1]) == 0) {
            ShopScreen.buying = true;
            canvas.shopScreen.items.removeAllElements();
            for (int i = 2; i < args.length; i++) {
                Item it = ResourceCache.getItem(Integer.parseInt(args[i]));
                it.subPage = 2;
                canvas.shopScreen.items.addElement(it);
            }
        } else {
            ShopScreen.buying = false;
        }
        changeState(2, 0);
    }

    /**
     * Applied to every party member. Values below -1 leave the matching stat unchanged.
     */
    private void setActorDirection(int i, int j) {
        for (int k = 0; k < actors.size(); k++) {
            Level player = (Level) actors.elementAt(k);
            // A value of 0 or more sets stat 3 of every member. -1 restores it from stat 2, index
            // 3. Stats 5 and 4 follow the same pattern for j.
            // Mended slip: these lines set visible, the battle draw flag; they revive (defeated).
            if (i >= 0) {
                player.setStat(3, 0, i, true);
                if (i >= 0)
                    player.defeated = false;
                else
                    player.defeated = true;
            }
            // Restoring with -1 also clears defeated.
            if (i == -1) {
                player.setStat(3, 0, player.getStat(2, 3), true);
                player.defeated = false;
            }
            if (j >= 0)
                player.setStat(5, 0, j, true);
            if (j == -1)
                player.setStat(5, 0, player.getStat(4, 3), true);
        }

    }

    /**
     * Starts transition type i. Types 0 and 1 centre on the middle of the player's tile; with grid
     * 16, origin (0,0) and tile (3,5) that is (56,88). Types 2, 3 and 6 start at (0,0), type 4
     * gets 32, and other values start nothing.
     */
    private void setCursor(int i) {
        if (i == 0 || i == 1) {
            Actor player = null;
            if (canvas.scene != null)
                player = canvas.scene.actorAt(0);
            if (player != null) {
                int j = GameUtil.gridWidth;
                transition.start(i, canvas.scene.originX + player.tileX * j + j / 2,
                        canvas.scene.originY + player.tileY * j + j / 2);
            }
        }
        if (i == 2 || i == 3)
            transition.start(i, 0, 0);
        if (i == 4)
            transition.start(i, 32, 0);
        if (i == 6)
            transition.start(i, 0, 0);
    }

    /**
     * Loads scene i and places the player at tile (j, k) with spawn point (l, i1) and direction
     * j1. Old actors, effects, triggers and layers are released first to free memory. Sprites the
     * new scene does not use are unloaded and new ones are loaded. The scene's label script is
     * queued ahead of anything still pending, and any exception is swallowed, leaving the scene
     * partly loaded.
     */
    private void loadScene(int i, int j, int k, int l, int i1, int j1) {
        try {
            canvas.setLoading(true);
            GameUtil.openResourceIndexed("scene", i);
            Scene level = canvas.scene;
            DataInputStream dis = GameUtil.resourceStream;
            try {
                level.canvas.setLoading(true);
                if (level.actors != null)
                    level.actors.removeAllElements();
                if (level.effects != null)
                    level.effects.removeAllElements();
                if (level.triggers != null) {
                    level.labels = null;
                    level.triggers = null;
                }
                level.layerC = null;
                level.layerB = null;
                level.layerA = null;
                // Collection is requested before the new map data is allocated, so old and new
                // layers are not held together.
                System.gc();
                level.sceneId = i;
                Vector vector = new Vector();
                int k3 = dis.readUnsignedShort();
                level.mapPic = (new StringBuffer()).append("mappic_").append(k3).toString();
                vector.addElement(level.mapPic);
                GameUtil.openResourceIndexed("/mapdata", dis.readUnsignedShort());
                level.readMap(GameUtil.resourceStream);
                GameUtil.resourceStream = null;
                // rawTiles holds the battle map id, then (enemy id, weight) pairs; decodedTiles
                // keeps running weight totals. For example, [map, e0, 30, e1, 50, e2, 20] gives
                // 30, 80, 100.
                level.rawTiles = GameUtil.readShortArray(dis);
                if (level.rawTiles != null) {
                    level.decodedTiles = new byte[level.rawTiles.length / 2];
                    byte byte0 = 0;
                    // encounter weights are stored as running totals
                    for (int k5 = 0; k5 < level.rawTiles.length / 2; k5++) {
                        level.decodedTiles[k5] = (byte) (byte0 + level.rawTiles[k5 * 2 + 2]);
                        byte0 = level.decodedTiles[k5];
                    }

                }
                // saveGame refuses unforced saves while this is false.
                level.cursorOn = dis.readBoolean();
                level.triggers = level.readTriggers(dis);
                level.labels = GameUtil.readStringArray(dis);
                // Tile coordinates stored as x, y pairs; saveGame refuses any save while the
                // player stands on one.
                int l5 = dis.readInt();
                level.pairs = null;
                if (l5 > 0)
                    level.pairs = new short[l5 * 2];
                // Each actor record is read in a fixed field order that must match the scene file.
                for (int i6 = 0; i6 < l5; i6++) {
                    byte byte3 = dis.readByte();
                    String s3 = GameUtil.readString(dis);
                    short word0 = dis.readShort();
                    level.pairs[i6 * 2] = word0;
                    short word1 = dis.readShort();
                    level.pairs[i6 * 2 + 1] = word1;
                    byte byte4 = dis.readByte();
                    byte byte5 = dis.readByte();
                    byte byte6 = dis.readByte();
                    byte byte7 = dis.readByte();
                    TileLayoutTable p = ResourceCache.getPicture(GameUtil.readString(dis));
                    String s4 = (new StringBuffer()).append("sprite_").append(GameUtil.readString(dis)).toString();
                    vector.addElement(s4);
                    Behavior ac = ResourceCache.getState(GameUtil.readString(dis));
                    RoundRobinQueue path = GameUtil.readQueue(dis);
                    byte byte8 = dis.readByte();
                    Object obj4[] = GameUtil.readStringArray(dis);
                    byte byte9 = (byte) dis.readUnsignedByte();
                    Actor player = new Actor(byte3, s3, word0, word1, byte4, byte5, byte6, byte7, p, s4, ac, path,
                            byte8, obj4, byte9);
                    player.setup(level.width, level.height, level.layerC);
                    level.actors.addElement(player);
                }

                // The player's sprite is added to the needed list, so the cleanup below keeps it.
                vector.addElement(level.canvas.gameScreen.spriteName);
                // The player's name comes from the first party member, so actors must not be empty
                // here.
                Actor player1 = new Actor(0, ((Level) level.canvas.gameScreen.actors.elementAt(0)).displayName, j, k,
                        (byte) j1, (byte) 0, level.canvas.gameScreen.saveFlag, (byte) 2,
                        ResourceCache.getPicture(GameUtil.versionString), level.canvas.gameScreen.spriteName,
                        ResourceCache.getState("manual"), null, (byte) 0, null, GameUtil.playerSize);
                player1.setup(level.width, level.height, level.layerC);
                player1.spawnX = (short) l;
                player1.spawnY = (short) i1;
                level.actors.addElement(player1);
                level.playerActor = player1;
                level.prepare();
                dis.close();
                // drop sprites the new scene does not use
                for (int j6 = 0; j6 < level.spriteNames.size(); j6++) {
                    if (vector.indexOf(level.spriteNames.elementAt(j6)) == -1) {
                        ResourceCache.unload((String) level.spriteNames.elementAt(j6));
                        level.spriteNames.removeElementAt(j6--);
                    }
                }

                System.gc();
                for (int k6 = 0; k6 < vector.size(); k6++) {
                    String s2 = (String) vector.elementAt(k6);
                    // Only map pictures are loaded here; actor sprites are loaded in the next loop
                    // with their own sizes.
                    if (s2.indexOf("mappic") > -1)
                        ResourceCache.load(s2, GameUtil.gridWidth, GameUtil.gridWidth);
                    if (level.spriteNames.indexOf(s2) == -1)
                        level.spriteNames.addElement(s2);
                }

                for (int l6 = 0; l6 < level.actors.size(); l6++) {
                    Actor player2 = (Actor) level.actors.elementAt(l6);
                    ResourceCache.load(player2.spriteName, GameUtil.gridHeight, player2.width);
                }

                vector.removeAllElements();
                level.refresh();
                level.dirty = true;
                level.currentLayer = 0;
                // The drawing layer is cleared to black over the full 240×320 screen before the
                // scene redraws.
                if (level.layers != null) {
                    level.layers[level.currentLayer].setColor(0);
                    level.layers[level.currentLayer].setClip(0, 0, 240, 320);
                    level.layers[level.currentLayer].fillRect(0, 0, 240, 320);
                }
                level.canvas.setLoading(false);
            } catch (Exception exception) {
            }
            // Reset so that update re-evaluates blockCount and pauses or resumes the new scene.
            screenBlocked = false;
            // The labels are the scene's entry script and are inserted ahead of commands still
            // queued.
            if (canvas.scene.labels != null)
                queueCommands(canvas.scene.labels, true);
            GameUtil.resourceStream = null;
            KeyState.clear();
            System.gc();
            Thread.yield();
            canvas.setLoading(false);
        } catch (Exception exception1) {
        }
    }

    /**
     * Leaves the current screen and initialises screen i. The loading indicator shows except when
     * entering or leaving the menu (1) or shop (2). Going from scene 4 to battle 3 starts
     * transition type 3 afterwards. The finally block always clears keys, switching and loading,
     * even when init throws.
     */
    public final void changeState(int i, int j) {
        switching = true;
        try {
            requestedScreen = i;
            if (requestedScreen != 1 && requestedScreen != 2 && screenIndex != 1 && screenIndex != 2)
                canvas.setLoading(true);
            Thread.sleep(30L);
            if (screenIndex != -1 && currentScreen != null)
                currentScreen.leave();
            // Worked out before screenIndex changes, since it needs the previous screen.
            boolean wipe = screenIndex == 4 && i == 3;
            screenIndex = i;
            currentScreen = (BaseCanvas) screens.elementAt(i);
            if (currentScreen != null)
                currentScreen.init();
            if (wipe)
                setCursor(3);
        } catch (Exception exception) {
            return;
        } finally {
            KeyState.clear();
            switching = false;
            canvas.setLoading(false);
        }
    }

    /**
     * Adds a scene actor from args 1..15, with an optional size in args[15] (default 24). Slot
     * args of -1, or slots left empty, give no path or choices. It returns true, letting the
     * script go on, when the actor has no path or the arguments are invalid, and false when the
     * actor follows a path.
     */
    private boolean addSprite(String args[]) {
        try {
            int id = Integer.parseInt(args[1]);
            String name = args[2];
            int x = Integer.parseInt(args[3]);
            int y = Integer.parseInt(args[4]);
            byte faction = (byte) Integer.parseInt(args[5]);
            byte priority = (byte) Integer.parseInt(args[6]);
            byte dir = (byte) Integer.parseInt(args[7]);
            byte palette = (byte) Integer.parseInt(args[8]);
            TileLayoutTable picture = ResourceCache.getPicture(args[9]);
            String s3 = (new StringBuffer()).append("sprite_").append(args[10]).toString();
            Behavior state = ResourceCache.getState(args[11]);
            RoundRobinQueue obj3;
            if (Integer.parseInt(args[12]) != -1 && slots[Integer.parseInt(args[12])] != null)
                obj3 = (RoundRobinQueue) slots[Integer.parseInt(args[12])];
            else
                obj3 = null;
            byte byte0 = (byte) Integer.parseInt(args[13]);
            Object[] obj4;
            if (Integer.parseInt(args[14]) != -1 && slots[Integer.parseInt(args[14])] != null)
                obj4 = (Object[]) slots[Integer.parseInt(args[14])];
            else
                obj4 = null;
            byte byte1 = 24;
            if (args.length == 16 && args[15] != null)
                byte1 = (byte) Integer.parseInt(args[15]);
            canvas.scene.spriteNames.addElement(s3);
            ResourceCache.load(s3, GameUtil.gridHeight, byte1);
            Actor sprite = new Actor(id, name, x, y, faction, priority, dir, palette, picture, s3, state, obj3, byte0,
                    obj4, byte1);
            sprite.setup(canvas.scene.width, canvas.scene.height, canvas.scene.layerC);
            Scene level = canvas.scene;
            if (level.actors.indexOf(sprite) < 0)
                level.actors.addElement(sprite);
            if (obj3 == null)
                return true;
        } catch (Exception exception) {
            return true;
        }
        return false;
    }


    /**
     * Opens a dialog with the default duration from the settings.
     */
    public final void say(int id, String text, String param_cursor, boolean forceDialog) {
        say(id, text, param_cursor, forceDialog, GameUtil.dialogDefault);
    }


    /**
     * Fills and lays out the dialog unless one is already showing; busy is set either way. id -2
     * shows no frame, and an id of 0 or more names the speaker from that actor. A background
     * dialog adds only to blockCount, so scripts keep running while it is shown.
     */
    private void say(int id, String text, String param, boolean forceDialog, int dialogType) {
        Actor player;
        String s1 = (player = canvas.scene.actorAt(id)) != null && id >= 0 ? player.speaker : null;
        TextBox dlg = dialog;
        boolean flag1 = id != -2;
        if (!dlg.visible) {
            if (!dlg.background)
                dlg.owner.lockCount++;
            dlg.owner.blockCount++;
            dlg.speakerId = id;
            dlg.framed = flag1;
            dlg.speakerName = s1;
            dlg.text = text;
            dlg.choices = param;
            dlg.popup = forceDialog;
            dlg.closing = false;
            dlg.lines = 1;
            int k = 0;
            StringBuffer buffer = new StringBuffer();
            buffer.append(text);
            // "$$n" becomes the name of entry n, or of actor -n when n is not positive
            while (true) {
                dlg.text = buffer.toString();
                if ((k = dlg.text.indexOf("$$", k)) == -1)
                    break;
                String s4;
                if ((s4 = GameUtil.parseNumberPrefix(dlg.text, k + 2)).length() > 0) {
                    buffer.delete(k, k + (s4.length() + 2));
                    int j1;
                    String replacement;
                    if ((j1 = Integer.parseInt(s4)) > 0)
                        replacement = ResourceCache.getItem(j1).title;
                    else
                        replacement = dlg.owner.canvas.scene.actorAt(-j1).speaker;
                    buffer.insert(k, replacement);
                }
            }
            text = dlg.text;
            // Popups look for the first two-character "\n". lines reaches at most 2, and the first
            // break is the split point.
            if (forceDialog) {
                int i1;
                for (i1 = 0; i1 < text.length(); i1++) {
                    if (text.charAt(i1) == '\\' && text.charAt(i1 + 1) == 'n') {
                        dlg.lines++;
                        break;
                    }
                }
                if (dlg.lines > 1) {
                    int k1 = GameUtil.textWidth(text.substring(i1 + 2, text.length()));
                    dlg.lineWidth = GameUtil.textWidth(text.substring(0, i1));
                    // If the second line is shorter, lineWidth holds its width and paint centres
                    // the second line. Otherwise it holds the negated first-line width and paint
                    // centres the first line.
                    dlg.lineWidth = k1 < dlg.lineWidth ? k1 : -dlg.lineWidth;
                } else {
                    dlg.lineWidth = GameUtil.textWidth(text);
                }
            }
            // A dialogType of 0 falls back to the settings default.
            dlg.duration = dialogType == 0 ? GameUtil.dialogDefault : dialogType;
            dlg.typing = true;
            dlg.visible = true;
            dlg.timer = 0;
            dlg.shownLength = 0;
            dlg.startIndex = 0;
            dlg.shownLength = text.length();
            if (param != null)
                dlg.cursor = ResourceCache.getFont("system_9");
            if (forceDialog) {
                // Popup size: text width + 5 by 18 px per line + 6, centred on 240×320. A one-line
                // width of 100 gives 105×24 at (67,148).
                dlg.width = GameUtil.textWidth(text) + 5;
                dlg.height = 18 * dlg.lines + 6;
                dlg.x = (240 - dlg.width) / 2;
                dlg.y = (320 - dlg.height) / 2;
                dlg.shownLength = text.length();
            } else {
                // Bottom box: 239 wide, 3 rows unless a custom layout sets them. Three rows give
                // height 64 at y 255.
                dlg.width = 239;
                if (!dlg.customLayout)
                    dlg.rows = 3;
                else
                    dlg.rows = (byte) (dlg.customRows > 0 ? dlg.customRows : GameUtil.dialogRows);
                dlg.height = 18 * dlg.rows + 10;
                dlg.x = 0;
                if (!dlg.customLayout) {
                    dlg.y = 320 - dlg.height - 1;
                } else {
                    dlg.x = dlg.customX > 0 ? dlg.customX : GameUtil.dialogX;
                    dlg.y = dlg.customY > 0 ? dlg.customY : GameUtil.dialogY;
                }
            }
            // Choices are separated by '|', so "Yes|No" gives 2. Counting stops once the total
            // passes 4.
            if (param != null) {
                dlg.choiceCount = 1;
                dlg.selectedChoice = 0;
                for (int l1 = 0; l1 < param.length(); l1++) {
                    if (param.charAt(l1) == '|') {
                        dlg.choiceCount++;
                        if (dlg.choiceCount > 4)
                            break;
                    }
                }

            }
        }
        busy = true;
    }

    /**
     * Writes slot i of record store "record" and returns false when refused or on any failure.
     * Unforced saves are refused where the scene forbids them, and every save is refused on a
     * listed tile. The write order must match loadGame field for field.
     */
    public final boolean saveGame(int i, boolean force) {
        Actor sprite = canvas.scene.actorAt(0);
        if (!canvas.scene.cursorOn && !force)
            return false;
        if (canvas.scene.pairs != null) {
            // pairs keeps x at even indices and y at the following odd ones.
            for (int pair = 0; pair < canvas.scene.pairs.length / 2; pair++)
                if (sprite.tileX == canvas.scene.pairs[pair << 1] && sprite.tileY == canvas.scene.pairs[(pair << 1) + 1])
                    return false;

        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("record", true);
            for (int entry = 0; entry < GameUtil.menuBorderColors.length; entry++)
                dos.writeInt(GameUtil.menuBorderColors[entry]);
            dos.writeInt(actors.size());
            for (int entry = 0; entry < actors.size(); entry++) {
                Level actor = (Level) actors.elementAt(entry);
                dos.writeInt(actor.id);
                actor.serialize(dos);
            }

            dos.writeInt(pendingActors.size());
            for (int entry = 0; entry < pendingActors.size(); entry++) {
                Level actor = (Level) pendingActors.elementAt(entry);
                dos.writeInt(actor.id);
                actor.serialize(dos);
            }

            ResourceCache.writeEntries(dos);
            ResourceCache.writeFlags(dos);
            dos.writeInt(money);
            dos.writeUTF(GameUtil.versionString);
            dos.writeUTF(spriteName);
            dos.writeByte(saveFlag);
            dos.writeInt(canvas.scene.sceneId);
            dos.writeInt(sprite.tileX);
            dos.writeInt(sprite.tileY);
            dos.writeInt(sprite.spawnX);
            dos.writeInt(sprite.spawnY);
            dos.writeInt(sprite.direction);
            dos.writeInt(canvas.scene.fightSteps);
            dos.writeInt(GameUtil.fightGrace);
            dos.writeByte(GameUtil.fightStepsMin);
            dos.writeByte(GameUtil.fightStepsRange);
            dos.writeInt(frameRate);
            dos.writeBoolean(autoAdvance);
            // Once the store holds more than two records, the slot is overwritten in place.
            if (rs.getNumRecords() > 2) {
                rs.setRecord(i, os.toByteArray(), 0, os.toByteArray().length);
            } else {
                // first save: create all five slots
                for (int entry = 1; entry < 6; entry++) {
                    if (entry == i)
                        rs.addRecord(os.toByteArray(), 0, os.toByteArray().length);
                    else
                        rs.addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
                }

            }
            os.close();
            rs.closeRecordStore();
        } catch (Exception exception) {
            // The store is closed on failure too, and any error from that close is ignored.
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
            return false;
        }
        return true;
    }

    /**
     * Reads slot i in the same order saveGame wrote it, then rebuilds the scene at the saved tile
     * and spawn point and switches to screen 4. A missing store, empty slot or read error returns
     * false with fightSteps reset to 0.
     */
    public final boolean loadGame(int i) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("record", false);
            ByteArrayInputStream is = new ByteArrayInputStream(rs.getRecord(i));
            DataInputStream dis = new DataInputStream(is);
            // 4 or fewer bytes is the placeholder a first save writes into unused slots.
            if (is.available() <= 4) {
                rs.closeRecordStore();
                return false;
            }
            for (int j = 0; j < GameUtil.menuBorderColors.length; j++)
                GameUtil.menuBorderColors[j] = dis.readInt();

            int k;
            // A count of 0 keeps the current party instead of clearing it; the same applies to
            // pendingActors below.
            if ((k = dis.readInt()) > 0) {
                System.gc();
                actors.removeAllElements();
                for (int l = 0; l < k; l++) {
                    Level actor;
                    (actor = new Level(dis.readInt(), false)).deserialize(dis);
                    actors.addElement(actor);
                }

            }
            int k2;
            if ((k2 = dis.readInt()) > 0) {
                System.gc();
                pendingActors.removeAllElements();
                for (int l2 = 0; l2 < k2; l2++) {
                    Level actor;
                    (actor = new Level(dis.readInt(), false)).deserialize(dis);
                    pendingActors.addElement(actor);
                }

            }
            ResourceCache.readEntries(dis);
            ResourceCache.readFlags(dis);
            money = dis.readInt();
            GameUtil.versionString = null;
            GameUtil.versionString = dis.readUTF();
            spriteName = dis.readUTF();
            saveFlag = dis.readByte();
            int r = dis.readInt();
            int x = dis.readInt();
            int y = dis.readInt();
            int l1 = dis.readInt();
            int i2 = dis.readInt();
            int j2 = dis.readInt();
            int k1 = dis.readInt();
            GameUtil.fightGrace = dis.readInt();
            GameUtil.fightStepsMin = dis.readByte();
            GameUtil.fightStepsRange = dis.readByte();
            frameRate = dis.readInt();
            autoAdvance = dis.readBoolean();
            is.close();
            rs.closeRecordStore();
            System.gc();
            loadScene(r, x, y, l1, i2, j2);
            System.gc();
            changeState(4, 0);
            // fightSteps is restored after loadScene and changeState, so the saved count is what
            // remains.
            canvas.scene.fightSteps = k1;
            return true;
        } catch (Exception exception) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
            canvas.scene.fightSteps = 0;
            return false;
        }
    }

    /**
     * If actor i has choices, selects choice j on it and keeps useInProgress set; update clears
     * the flag when it next runs commands. Otherwise the flag is cleared at once.
     */
    public final void useItem(int i, int j) {
        if (!useInProgress) {
            useInProgress = true;
            Actor player;
            if ((player = canvas.scene.actorAt(i)) != null && player.choices != null && player.choices.length > 0) {
                player.select((int) (byte) j);
                return;
            }
            useInProgress = false;
        }
    }

    public final void reset() {
        canvas.scene.refresh();
    }

    /**
     * Finds the script of the first trigger whose key list holds tile (i, j), appends it, and runs
     * the queue at once. Returns true only if some command other than if/end ran during this call,
     * and then also clears the keys.
     */
    public final boolean triggerEvent(int i, int j) {
        Scene level = canvas.scene;
        Object[] script = null;
        // find the script of the trigger placed on tile (i, j)
        if (level.triggers != null) {
            search:
            for (int i1 = 0; i1 < level.triggers.length; i1++) {
                ArrayPair trigger = (ArrayPair) level.triggers[i1];
                for (int l1 = 0; l1 < trigger.left.length; l1++) {
                    short[] key;
                    if ((key = (short[]) trigger.left[l1])[0] == i && key[1] == j) {
                        script = trigger.right;
                        break search;
                    }
                }
            }
        }

        // Appended behind pending commands; a null script adds nothing, but anything already
        // queued still runs.
        queueCommands(script, false);
        commandRan = false;
        runScript();
        if (commandRan) {
            KeyState.clear();
            return true;
        }
        return false;
    }

    /**
     * Counts steps towards a random encounter in scenes that have an encounter table, while
     * autoAdvance is on.
     */
    public final void updateFight() {
        Scene level;
        if ((level = canvas.scene).rawTiles != null && level.canvas.gameScreen.autoAdvance) {
            // fightGrace is a grace period that is used up before the step counter is checked.
            if (GameUtil.fightGrace > 0) {
                GameUtil.fightGrace--;
                return;
            }
            // fightSteps is decremented after the check, so a fight starts once it has passed
            // below 0.
            if (level.fightSteps-- < 0) {
                level.refresh();
                // Enemy count is randomInt(3) plus one, and args has five fixed fields plus one id
                // per enemy.
                int i = GameUtil.randomInt(3) + 1;
                int ai[] = new int[level.decodedTiles.length + 1];
                String args[];
                (args = new String[i + 5])[0] = "fight";
                args[1] = "1";
                args[2] = "1";
                args[3] = String.valueOf(level.rawTiles[0]);
                args[4] = String.valueOf(i);
                for (int j = 0; j < i; j++) {
                    // Each enemy rolls below 120 − 20 × count. Every entry whose running total is
                    // above the roll is a candidate, and one is picked at random. With totals 30,
                    // 80, 100, two enemies and a roll of 50, entries 1 and 2 are candidates.
                    int l = GameUtil.randomInt(120 - i * 20);
                    int k = 0;
                    for (int i1 = 0; i1 < level.decodedTiles.length; i1++) {
                        if (l < level.decodedTiles[i1]) {
                            ai[k] = i1;
                            k++;
                        }
                    }
                    int j1 = 0;
                    if (k > 1)
                        j1 = GameUtil.randomInt(k);
                    args[j + 5] = String.valueOf(level.rawTiles[(ai[j1] << 1) + 1]);
                }

                KeyState.clear();
                // Queued normally; queueCommands puts "effect 2" in front of "fight".
                level.canvas.gameScreen.queueCommands(args, false);
            }
        }
    }

    /**
     * Restores stat 3 from stat 2 index 3 and stat 5 from stat 4 index 3, as setActorDirection
     * does with -1, but without touching defeated.
     */
    public final void resetActor(Level player) {
        player.setStat(3, 0, player.getStat(2, 3), true);
        player.setStat(5, 0, player.getStat(4, 3), true);
    }

    /**
     * Raises the member by exactly one level: j is stat 0 plus one, so the loop runs once, using
     * levelCost(j) − levelCost(j + 1). Returns early if adding one wraps around.
     */
    public final void addActor(Level player, int i) {
        int j;
        if ((j = player.getStat(0, 0) + 1) < player.getStat(0, 0))
            return;
        int k = GameUtil.levelCost(j) - GameUtil.levelCost(j + 1);
        int l = j - player.getStat(0, 0);
        for (int i1 = 0; i1 < l; i1++)
            stepActor(player, k);

        resetActor(player);
    }

    /**
     * Refuses once stat 0 plus one would exceed 50. Otherwise it applies the group's gains from
     * hpMpGains and statGains, then grants each levelRewards entry whose level equals the new stat
     * 0 and whose actor id matches: kind 0 adds a skill, kind 1 an item, and other kinds nothing.
     */
    public final boolean stepActor(Level player, int i) {
        if (player.getStat(0, 0) + 1 > 50)
            return false;
        player.setStat(0, 0, 1, false);
        player.setStat(1, 0, Math.abs(i), true);
        player.setStat(2, 3, GameUtil.hpMpGains[player.groupIndex][0], false);
        player.setStat(4, 3, GameUtil.hpMpGains[player.groupIndex][1], false);
        // statGains holds four values per group, starting at (groupIndex − 1) × 4. For example,
        // group 2 uses entries 4 to 7.
        player.setStat(6, 0, GameUtil.statGains[player.groupIndex - 1 << 2], false);
        player.setStat(7, 0, GameUtil.statGains[(player.groupIndex - 1 << 2) + 1], false);
        player.setStat(8, 0, GameUtil.statGains[(player.groupIndex - 1 << 2) + 2], false);
        player.setStat(9, 0, GameUtil.statGains[(player.groupIndex - 1 << 2) + 3], false);
        for (int j = 0; j < GameUtil.levelRewards.size(); j++) {
            int it[];
            if ((it = (int[]) GameUtil.levelRewards.elementAt(j)) != null && player.getStat(0, 0) == it[2]
                    && player.id == it[3]) {
                switch (it[1]) {
                    case 0:
                        addActorValue(player.id, it[0]);
                        break;

                    case 1:
                        ResourceCache.addItem(it[0], 1);
                        break;

                    default:
                        break;
                }
            }
        }

        return true;
    }

    /**
     * Per-frame step, in a fixed order: limit popup, offer, money clamp, lock check, wait
     * countdown, script, pause toggle, shake, current screen, transition, dialog. The limit popup
     * and the offer return early and freeze everything after them.
     */
    public final void update() {
        // The flag is consumed here, so the popup opens once per time it is raised.
        if (GameUtil.smsLimitReached) {
            GameUtil.smsLimitReached = false;
            buttons = null;
            buttons = new Image[2];
            buttons[0] = null;
            buttons[1] = GameUtil.loadImage("/nce.png");
            messageBox = new HelpScreen();
            String s;
            if ((s = Midlet.getProperty("smsMax")) == null)
                s = "\u7F3A\u5C11\u63D0\u793A\u4FE1\u606F";
            messageBox.showText(s, 0, 2, 240, 320 - buttons[1].getHeight() - 4, 6);
            lockCount--;
            blockCount--;
            return;
        }
        if (freeSmsOffer) {
            // State 1 is set by the confirm key in handleKey, and sending happens here. Success
            // ends the offer, records it and releases its lock pair; failure moves to state 2.
            if (GameUtil.offerState == 1) {
                char ac[] = {'W', 'M', 'B'};
                GameUtil.decodeNumber("Be3XSLZXTBN8AUbD6OwOPs/LBM/oCTX8", 1);
                String s1 = Midlet.getProperty("SMSGameID2");
                String s2 = Midlet.getProperty("QQChannelID");
                String s3 = Midlet.getProperty("Term");
                // A default channel value is used when the property is missing.
                if (s2 == null)
                    s2 = "Z600";
                if (GameUtil.sendSms(GameUtil.smsNumber = (new StringBuffer()).append(GameUtil.smsNumber).append(" ")
                        .append(s1).append(" ").append(s3).append(" ").append(ac[GameUtil.offerCursor]).append(" ")
                        .append(s2).toString(), GameUtil.smsCode)) {
                    freeSmsOffer = false;
                    GameUtil.freeSmsUsed = true;
                    GameUtil.saveFlags(true);
                    offerImage = null;
                    lockCount--;
                    blockCount--;
                    return;
                }
                GameUtil.offerState = 2;
            }
            return;
        }
        if (money > 99999)
            money = 99999;
        if (money < 0)
            money = 0;
        // The script runs only when nothing holds a lock and no wait is counting down.
        busy = lockCount > 0;
        if (waitTicks > 0)
            waitTicks--;
        if (!busy && waitTicks == 0) {
            if (commandQueue.items.size() > 0) {
                useInProgress = false;
                runScript();
            }
        }
        // The scene is told on the change from zero to non-zero blocks and back, not every frame.
        if (blockCount > 0 && !screenBlocked) {
            canvas.scene.setPaused(false);
            screenBlocked = true;
        }
        if (blockCount == 0 && screenBlocked) {
            canvas.scene.setPaused(true);
            screenBlocked = false;
        }
        if (shake) {
            shakeX = GameUtil.randomSigned(4);
            shakeY = GameUtil.randomSigned(4);
        }
        if (screenIndex != -1 && !switching && currentScreen != null)
            currentScreen.update();
        SlideTransition slidetransition;
        // Per-frame motion by type: 0 shrinks offset by 16, 1 grows it, 2 and 3 advance by 24, 5
        // moves the curtain 4 px towards targetY when closing (targetX 1) or towards 0 when
        // opening, and 7 moves targetX by offset towards targetY.
        if ((slidetransition = transition).animating) {
            switch (slidetransition.animationType) {
                case 0:
                    slidetransition.offset -= 16;
                    break;

                case 1:
                    slidetransition.offset += 16;
                    break;

                case 2:
                    slidetransition.targetY += 24;
                    break;

                case 3:
                    slidetransition.targetX += 24;
                    break;

                case 5:
                    if (slidetransition.targetX == 1) {
                        if (slidetransition.offset <= slidetransition.targetY)
                            slidetransition.offset += 4;
                        break;
                    }
                    if (slidetransition.offset >= 0)
                        slidetransition.offset -= 4;
                    break;

                case 7:
                    if (slidetransition.step != 1) {
                        // k1 is 1 when a darkening fade (direction 0) has reached its target and 2
                        // when a brightening fade has, which also turns the light back on.
                        int k1 = slidetransition.targetY >= slidetransition.targetX && slidetransition.direction == 0 ? 1
                                : slidetransition.targetY <= slidetransition.targetX && slidetransition.direction == 1 ? 2 : 0;
                        if (k1 == 1) {
                            slidetransition.step = 1;
                        } else if (k1 == 2) {
                            slidetransition.owner.scene.lightOn = true;
                            slidetransition.step = 1;
                        }
                        if (slidetransition.step != 1) {
                            if (slidetransition.direction == 0) {
                                slidetransition.targetX -= slidetransition.offset;
                                if (slidetransition.targetX < slidetransition.targetY)
                                    slidetransition.targetX = slidetransition.targetY;
                                break;
                            }
                            slidetransition.targetX += slidetransition.offset;
                            if (slidetransition.targetX > slidetransition.targetY)
                                slidetransition.targetX = slidetransition.targetY;
                        }
                    }
                    break;

                default:
                    break;
            }
            // After durations[type] frames the transition may end. Type 0 also needs offset below
            // 16, type 4 plays the saved sound, type 5 records a closed curtain, and type 7
            // commits the target as lightLevel. paint releases the lock pair once animating is
            // false.
            if (slidetransition.animationType != -1
                    && slidetransition.elapsed++ >= slidetransition.durations[slidetransition.animationType]) {
                switch (slidetransition.animationType) {
                    case 0:
                        if (slidetransition.offset >= 16)
                            break;
                        slidetransition.animating = false;
                        break;

                    case 4:
                        slidetransition.owner.sound.playAt(slidetransition.savedSlot, slidetransition.savedIndex);
                        slidetransition.animating = false;
                        break;

                    case 5:
                        if (slidetransition.offset < slidetransition.targetY && slidetransition.targetX == 1)
                            break;
                        if (slidetransition.offset >= slidetransition.targetY && slidetransition.targetX == 1)
                            slidetransition.owner.scene.curtainClosed = true;
                        if (slidetransition.offset > 0 && slidetransition.targetX == 0)
                            break;
                        slidetransition.animating = false;
                        break;

                    case 7:
                        if (slidetransition.step != 0) {
                            if ((GameUtil.lightLevel = slidetransition.targetY) == 0) {
                                slidetransition.owner.scene.lightOn = false;
                                slidetransition.animating = false;
                                break;
                            }
                            slidetransition.owner.scene.lightOn = true;
                            slidetransition.animating = false;
                        }
                        break;

                    default:
                        slidetransition.animating = false;
                        break;
                }
            }
        }
        TextBox textbox;
        // Popups close once their timer passes duration. Closing copies the chosen option into
        // counter and result and releases the lock pair; lockCount is not touched for background
        // dialogs. The timer stays at 0 while text is still typing.
        if ((textbox = this.dialog).visible) {
            if (!textbox.typing) {
                if (textbox.popup && ++textbox.timer > textbox.duration)
                    textbox.closing = true;
                if (textbox.closing) {
                    if (textbox.choices != null) {
                        textbox.owner.counter = textbox.selectedChoice;
                        textbox.owner.result = textbox.selectedChoice;
                        textbox.cursor = null;
                    }
                    textbox.visible = false;
                    if (!textbox.background)
                        textbox.owner.lockCount--;
                    textbox.owner.blockCount--;
                }
            } else {
                textbox.timer = 0;
            }
            textbox.tick++;
        }
    }

    /**
     * Keys go to the first active layer only: message box, then choice popup, then offer, then the
     * current screen plus the dialog. j is the mapped key and i the raw one.
     */
    public final void handleKey(int i) {
        int j = mapKey(i);
        if (messageBox != null) {
            if (j == 1) {
                messageBox.scroll(true);
                return;
            }
            if (j == 6) {
                messageBox.scroll(false);
                return;
            }
            // Raw key -7 closes the message box and releases the lock pair.
            if (i == -7) {
                messageBox = null;
                buttons = null;
                lockCount--;
                blockCount--;
            }
            return;
        }
        if (GameUtil.choiceOpen == 1) {
            // The cursor wraps between the two options 0 and 1.
            if (j == 1 && --GameUtil.choiceCursor < 0)
                GameUtil.choiceCursor = 1;
            if (j == 6 && ++GameUtil.choiceCursor > 1)
                GameUtil.choiceCursor = 0;
            // -6 answers 1 and -7 answers 0; both close the popup and release the lock pair taken
            // by command 63.
            if (j == -6) {
                GameUtil.choiceOpen = 0;
                result = 1;
                buttons = null;
                panelImage = null;
                lockCount--;
                blockCount--;
            }
            if (j == -7) {
                GameUtil.choiceOpen = 0;
                result = 0;
                buttons = null;
                panelImage = null;
                lockCount--;
                blockCount--;
            }
            return;
        }
        if (freeSmsOffer) {
            // In state 0, keys 1 and 6 move among three options, -6 asks update to send, and -7
            // refuses. In state 2, -6 returns to choosing, and -7 closes the offer and puts
            // "reset" in front of the queue.
            if (GameUtil.offerState == 0) {
                if (j == 1 && --GameUtil.offerCursor < 0)
                    GameUtil.offerCursor = 2;
                if (j == 6 && ++GameUtil.offerCursor > 2)
                    GameUtil.offerCursor = 0;
                if (j == -6)
                    GameUtil.offerState = 1;
                if (j == -7) {
                    GameUtil.offerState = 2;
                    return;
                }
            } else if (GameUtil.offerState == 2) {
                if (j == -6)
                    GameUtil.offerState = 0;
                if (j == -7) {
                    freeSmsOffer = false;
                    offerImage = null;
                    queueCommands(new String[]{"reset"}, true);
                    lockCount--;
                    blockCount--;
                }
            }
            return;
        }
        // The key is recorded before the screen handles it, and the dialog reacts afterwards, so
        // both see the same press.
        if (screenIndex != -1 && !switching && currentScreen != null) {
            KeyState.clear();
            KeyState.record(true, j);
            currentScreen.handleKey(i);
            TextBox textbox1;
            if ((textbox1 = dialog).visible && !textbox1.typing && !textbox1.popup) {
                // Keys 8 or -6 start the next page at the first unshown character. If all the text
                // was shown, the dialog closes on the next update.
                if (j == 8 || j == -6) {
                    textbox1.typing = true;
                    textbox1.startIndex = textbox1.shownLength;
                    if (textbox1.shownLength >= textbox1.text.length())
                        textbox1.closing = true;
                    KeyState.clear();
                    return;
                }
                // Keys 2 and 5 move the choice, wrapping at both ends.
                if (textbox1.choices != null) {
                    if (j == 2) {
                        if (--textbox1.selectedChoice < 0)
                            textbox1.selectedChoice = textbox1.choiceCount - 1;
                        KeyState.clear();
                    }
                    if (j == 5) {
                        if (++textbox1.selectedChoice >= textbox1.choiceCount)
                            textbox1.selectedChoice = 0;
                        KeyState.clear();
                    }
                }
            }
        }
    }

    /**
     * Both popups swallow releases; everything else is recorded and passed to the current screen.
     */
    public final void handleKeyRelease(int i) {
        if (messageBox != null)
            return;
        if (GameUtil.choiceOpen == 1)
            return;
        if (screenIndex != -1 && !switching && currentScreen != null) {
            KeyState.clear();
            KeyState.record(false, mapKey(i));
            currentScreen.handleKeyRelease(i);
        }
    }

    public final void clearKeys() {
        KeyState.clear();
    }

    public final void onResume() {
        // The scene is marked for a full redraw, since the display may have been lost while
        // paused.
        if (canvas.scene != null)
            canvas.scene.dirty = true;
        KeyState.clear();
    }

    /**
     * Draws one exclusive overlay if one is active; otherwise the current screen (shaken except on
     * screens 1 and 3), then any transition, then the dialog.
     */
    public final void paint(Graphics graphics) {
        if (messageBox != null) {
            graphics.setClip(0, 0, 240, 320);
            messageBox.drawContent(graphics);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(buttons[1], 240 - buttons[1].getWidth() - 1, 320 - buttons[1].getHeight() - 1, 20);
            return;
        }
        if (GameUtil.choiceOpen == 1) {
            graphics.setClip(0, 0, 240, 320);
            choiceBox.drawContent(graphics);
            // The panel image is six rows of height k. Rows 0/1 are option one plain/highlighted,
            // rows 2/3 option two highlighted/plain, and rows 4 and 5 always follow. The block is
            // centred below the text: with 3 text lines and k 20, j is 58 and l is 149.
            int i = (240 - panelImage.getWidth()) / 2;
            int j = choiceBox.lineCount * 18 + 4;
            int k = panelImage.getHeight() / 6;
            int l = j + (320 - j - (k << 2)) / 2;
            if (GameUtil.choiceCursor == 0) {
                GameUtil.drawImageClipped(graphics, panelImage, i, l, 0, k, panelImage.getWidth(), k);
                GameUtil.drawImageClipped(graphics, panelImage, i, l + (k + 1), 0, k * (2 + GameUtil.choiceCursor), panelImage.getWidth(), k);
            } else {
                GameUtil.drawImageClipped(graphics, panelImage, i, l, 0, 0, panelImage.getWidth(), k);
                GameUtil.drawImageClipped(graphics, panelImage, i, l + (k + 1), 0, k * 3, panelImage.getWidth(), k);
            }
            // A red arrow marks the row of the current option.
            int marker = l + k * GameUtil.choiceCursor + 1;
            graphics.setColor(255, 0, 0);
            graphics.fillRect(i, marker + (k - 4) / 2, 6, 4);
            GameUtil.drawSlantedBar(graphics, i + 6, marker + (k - 4) / 2 - 1, 4, 5, 1);
            GameUtil.drawSlantedBar(graphics, i + 6, marker + (k - 4) / 2 + 3 + 2 - 1, 4, 5, 2);
            GameUtil.drawImageClipped(graphics, panelImage, i, l + (k + 1 << 1), 0, k << 2, panelImage.getWidth(), k);
            GameUtil.drawImageClipped(graphics, panelImage, i, l + (k + 1) * 3, 0, k * 5, panelImage.getWidth(), k);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(buttons[0], 0, 320 - buttons[0].getHeight(), 20);
            graphics.drawImage(buttons[1], 240 - buttons[1].getWidth(), 320 - buttons[1].getHeight(), 20);
            return;
        }
        if (freeSmsOffer) {
            // The offer screen draws the image with an arrow 12 px per option, starting 63 px
            // below the image top, and two soft-key labels. State 2 shows wrapped text and
            // different labels.
            GameUtil.drawFramedRect(graphics, 0, 0, 238, 318, GameUtil.menuBorderColors);
            switch (GameUtil.offerState) {
                case 0:
                case 1:
                    if (offerImage != null) {
                        int i1 = (240 - offerImage.getWidth()) / 2;
                        int j1 = (320 - offerImage.getHeight()) / 2;
                        int j4 = j1 + 62 + 1 + GameUtil.offerCursor * 12;
                        graphics.drawImage(offerImage, i1, j1, 20);
                        graphics.setColor(255, 0, 0);
                        graphics.fillRect(i1 + 24, j4 + 2, 6, 4);
                        GameUtil.drawSlantedBar(graphics, i1 + 24 + 6, j4 + 2 - 1, 4, 5, 1);
                        GameUtil.drawSlantedBar(graphics, i1 + 24 + 6, j4 + 2 + 3 + 2 - 1, 4, 5, 2);
                    }
                    graphics.setColor(GameUtil.textColor);
                    GameUtil.drawText(graphics, "\u8BC4\u4EF7", 1, 301);
                    GameUtil.drawText(graphics, "\u53D6\u6D88", 240 - GameUtil.textWidth("\u53D6\u6D88") - 1, 301);
                    return;

                case 2:
                    GameUtil.drawWrappedText(graphics,
                            "\u5F88\u9057\u61BE\uFF0C\u60A8\u6CA1\u6709\u5BF9\u6B64\u6E38\u620F\u8FDB\u884C\u8BC4\u4EF7\uFF0C\u4E0D\u80FD\u7EE7\u7EED\u73A9\u540E\u9762\u7684\u5267\u60C5\u3002",
                            4, 4, 236, 128, false);
                    graphics.setColor(GameUtil.textColor);
                    GameUtil.drawText(graphics, "\u8BC4\u4EF7\u6E38\u620F", 1, 301);
                    GameUtil.drawText(graphics, "\u56DE\u4E3B\u83DC\u5355", 240 - GameUtil.textWidth("\u56DE\u4E3B\u83DC\u5355") - 1, 301);
                    break;

                default:
                    break;
            }
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        if (shake && screenIndex != 1 && screenIndex != 3)
            graphics.translate(shakeX, shakeY);
        if (screenIndex != -1 && !switching && currentScreen != null)
            currentScreen.paint(graphics);
        // Undoes the shake offset before transitions and the dialog are drawn, so they stay still.
        if (shake)
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        SlideTransition slidetransition = transition;
        // Overlay per type. For 0 and 1 with offsetX 1, a fill whose transparency follows elapsed.
        // Otherwise four black rectangles leave a square window of half-size offset around
        // (targetX, targetY); target (120,160) with offset 40 leaves x 80..160, y 120..200 open.
        if (slidetransition.animationType != -1) {
            graphics.setColor(0);
            switch (slidetransition.animationType) {
                case 0:
                case 1:
                    if (GameUtil.offsetX == 1) {
                        if (slidetransition.animationType == 0) {
                            GameUtil.fillTransparentRect(graphics, 0, 0, 240, 320, slidetransition.elapsed);
                            break;
                        }
                        GameUtil.fillTransparentRect(graphics, 0, 0, 240, 320, slidetransition.durations[1] - slidetransition.elapsed);
                        break;
                    }
                    graphics.fillRect(0, 0, slidetransition.targetX - slidetransition.offset, 320);
                    graphics.fillRect(slidetransition.targetX + slidetransition.offset, 0, 240 - slidetransition.targetX - slidetransition.offset, 320);
                    graphics.fillRect(slidetransition.targetX - slidetransition.offset, 0, slidetransition.offset << 1, slidetransition.targetY - slidetransition.offset);
                    graphics.fillRect(slidetransition.targetX - slidetransition.offset, slidetransition.targetY + slidetransition.offset, slidetransition.offset << 1, 320 - slidetransition.targetY - slidetransition.offset);
                    break;

                case 2:
                case 3:
                    // Black band from targetX to targetY across the full width.
                    graphics.fillRect(0, slidetransition.targetX, 240, slidetransition.targetY - slidetransition.targetX);
                    break;

                case 4:
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0xffffff);
                    // Full black screen with menu label 0 centred near the middle.
                    graphics.drawString(GameUtil.menuLabels[0], (240 - GameUtil.textWidth(GameUtil.menuLabels[0])) / 2, 151, 0);
                    break;

                case 5:
                    // Bars of height offset at the top and bottom.
                    graphics.fillRect(0, 0, 240, slidetransition.offset);
                    graphics.fillRect(0, 320 - slidetransition.offset, 240, slidetransition.offset);
                    break;

                case 7:
                    // Tinted with lightColor only while the scene light is off, with transparency
                    // from targetX.
                    if (!slidetransition.owner.scene.lightOn) {
                        graphics.setColor(GameUtil.lightColor[0], GameUtil.lightColor[1], GameUtil.lightColor[2]);
                        GameUtil.fillTransparentRect(graphics, 0, 0, 240, 320, slidetransition.targetX);
                    }
                    break;

                default:
                    break;
            }
            // Setting the type to -1 makes the lock release happen exactly once per transition.
            if (!slidetransition.animating) {
                slidetransition.animationType = -1;
                slidetransition.owner.gameScreen.lockCount--;
                slidetransition.owner.gameScreen.blockCount--;
            }
        }
        TextBox textbox = dialog;
        try {
            // Nothing is drawn for a hidden dialog; any exception below is swallowed so a bad text
            // cannot stop painting.
            if (!textbox.visible)
                return;
            graphics.setClip(0, 0, 240, 320);
            if (textbox.framed && !textbox.customLayout)
                GameUtil.drawFramedRect(graphics, textbox.x, textbox.y, textbox.width, textbox.height, GameUtil.menuBorderColors);
            graphics.setColor(GameUtil.textColor);
            int l2 = 0;
            int k2;
            // A negative lineWidth centres the first line; the wrap code below centres a later
            // line when lineWidth is positive.
            if (textbox.lines > 1 && textbox.lineWidth < 0)
                k2 = textbox.x + (textbox.width - -textbox.lineWidth) / 2;
            else
                k2 = textbox.x + 3;
            int l1 = textbox.y + 2;
            // Speaker 0 gets the "say_head" portrait drawn just above the box.
            if (textbox.speakerId == 0) {
                BitmapFont head = ResourceCache.getFont("say_head");
                graphics.setClip(0, 0, 240, 320);
                if (head != null)
                    head.draw(graphics, k2, l1 - head.getFrameHeight() - 3);
            }
            // The speaker name and a colon are drawn only on the first page.
            if (textbox.startIndex == 0 && textbox.speakerName != null) {
                graphics.setColor(GameUtil.highlightColor);
                GameUtil.drawText(graphics, textbox.speakerName, k2, l1 + 1);
                int nameEnd = k2 + GameUtil.textWidth(textbox.speakerName);
                GameUtil.drawChar(graphics, '\uFF1A', nameEnd, l1 + 1, true);
                k2 = nameEnd + GameUtil.charWidth('\uFF1A');
                graphics.setColor(GameUtil.textColor);
            }
            // draw the visible part, handling \1 \b \c color codes, \n line breaks and \d icons
            for (int i3 = 0; i3 < textbox.shownLength; i3++) {
                char c2;
                if ((c2 = textbox.text.charAt(i3)) == '\\') {
                    char c3;
                    if ((c3 = textbox.text.charAt(i3 + 1)) == '1')
                        graphics.setColor(255, 255, 255);
                    else if (c3 == 'b')
                        graphics.setColor(GameUtil.highlightColor);
                    else if (c3 == 'c')
                        graphics.setColor(GameUtil.textColor);
                    if (c3 == 'n' && i3 >= textbox.startIndex) {
                        k2 += 240;
                    } else if (c3 == 'd' && i3 >= textbox.startIndex) {
                        ResourceCache.getFont("system_12").drawClipped(graphics, 0, k2, l1 + 2 + Math.abs(3));
                        k2 += 13;
                        i3++;
                        continue;
                    }
                    if (i3 >= textbox.shownLength - 1)
                        textbox.shownLength++;
                    i3++;
                    if (c3 != '"')
                        continue;
                }
                if (i3 >= textbox.startIndex) {
                    int j3 = 0;
                    // The right edge depends on the mode: popup box edge, custom right (with -1
                    // meaning the default), or box width minus 10.
                    if (textbox.popup) {
                        j3 = textbox.width + textbox.x + 3;
                    } else if (textbox.customLayout) {
                        if ((j3 = textbox.customRight > 0 ? textbox.customRight : GameUtil.dialogRight) == -1)
                            j3 = textbox.width - 6 - 4;
                    } else if (!textbox.popup) {
                        j3 = textbox.width - 6 - 4;
                    }
                    // Wraps when a character would come within 9 px of the edge. Once rows lines
                    // are full, typing stops and shownLength marks where the next page begins.
                    if (k2 + 9 >= j3) {
                        l2++;
                        if (l2 >= textbox.rows) {
                            textbox.typing = false;
                            textbox.shownLength = i3;
                            break;
                        }
                        if (textbox.lines > 1 && textbox.lineWidth > 0)
                            k2 = textbox.x + (textbox.width - textbox.lineWidth) / 2;
                        else
                            k2 = textbox.x + 3;
                        l1 += 18;
                    }
                    k2 += GameUtil.drawChar(graphics, c2, k2, l1 + 1, true);
                }
            }

            // Still typing after the loop means the rest fitted, so everything is shown and typing
            // ends on the next paint.
            if (textbox.typing) {
                if (textbox.shownLength < textbox.text.length()) {
                    textbox.shownLength = textbox.text.length();
                    return;
                }
                textbox.typing = false;
                return;
            }
            if (!textbox.typing && textbox.choices != null) {
                // Row width: for each option the cursor plus 3 px, plus the choice text, minus the
                // '|' separators. It is centred at y 152.
                int j2 = textbox.choiceCount * (textbox.cursor.getFrameWidth() + 3) + GameUtil.textWidth(textbox.choices)
                        - GameUtil.textWidth("|") * (textbox.choiceCount - 1);
                int i2 = (240 - j2) / 2;
                if (textbox.framed && !textbox.customLayout)
                    GameUtil.drawFramedRect(graphics, i2, 152, j2, 22, GameUtil.menuBorderColors);
                int x = i2 + (textbox.cursor.getFrameWidth() + 1);
                int k3 = 0;
                for (int l3 = 0; l3 < textbox.choices.length(); l3++) {
                    char c3;
                    if ((c3 = textbox.choices.charAt(l3)) != '|') {
                        graphics.setColor(GameUtil.textColor);
                        GameUtil.drawChar(graphics, c3, x, 155, true);
                    }
                    if (c3 == '|') {
                        k3++;
                        x += textbox.cursor.getFrameWidth() + 3;
                    } else {
                        if (k3 == textbox.selectedChoice) {
                            // The cursor bobs by tick % 4. k3 is set to 255 so it is drawn only
                            // beside the selected option's first character.
                            textbox.cursor.draw(graphics, x - textbox.cursor.getFrameWidth() + textbox.tick % 4 - 2, 155);
                            k3 = 255;
                        }
                        x += GameUtil.charWidth(c3);
                    }
                }

            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Returns false when no loading icon is set up, so the caller draws nothing special.
     */
    public final boolean paintLoading(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (GameUtil.loadingFrames == 0 || GameUtil.loadingIcon == null) {
            return false;
        } else {
            int i = GameUtil.loadingFrames;
            int j = (240 - GameUtil.textWidth("\u8BFB\u53D6\u4E2D")) / 2;
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            // A positive loadingFrames draws text plus an icon. A negative one centres only the
            // icon. Frames cycle modulo |loadingFrames|, and the counter wraps after 127.
            if (i > 0) {
                graphics.drawString("\u8BFB\u53D6\u4E2D", j + 4, 155, 20);
            } else {
                // A negative count centres the icon alone: x becomes 120 minus half the frame
                // width, e.g. 110 for a 20 px frame.
                j = 120 + GameUtil.loadingIcon.getFrameWidth() / 2;
                i = -i;
            }
            GameUtil.loadingIcon.drawClipped(graphics, loadingFrame % i, j - GameUtil.loadingIcon.getFrameWidth(),
                    164 - GameUtil.loadingIcon.getFrameHeight() / 2);
            loadingFrame++;
            if (loadingFrame > 127)
                loadingFrame = 0;
            return true;
        }
    }
}
