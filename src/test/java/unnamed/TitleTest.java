/*
 * Drives the title screen and its settings through key presses: the help and about pages, the
 * sound setting from both the title and the in-game menu, the news and exit rows, the music slot
 * on each screen, and the stored setting record. A proxy installed once records link requests and
 * quit calls in static fields, which tests compare against their values from before a step. Before
 * each test the volume is set to 5, sound is turned on and that setting is stored, and the game is
 * brought back to title state 1, with a reset when needed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;

public class TitleTest {
    /**
     * OK and BACK name the soft keys by the role they play on these screens.
     */
    static final int UP = Game.UP, DOWN = Game.DOWN, LEFT = Game.LEFT, RIGHT = Game.RIGHT, FIRE = Game.FIRE,
            OK = Game.SOFT_LEFT, BACK = Game.SOFT_RIGHT;
    static ErrorLog canvas;
    /**
     * The emulator in place before the proxy; every call the proxy does not handle is passed to
     * it.
     */
    static MicroEmulator real;
    /**
     * Each argument passed to platformRequest, in call order; tests read the entries past the size
     * they noted before a step.
     */
    static final Vector requests = new Vector();
    /**
     * Number of notifyDestroyed calls so far. It is never reset, so tests compare it with the
     * count taken before a step.
     */
    static int quits;
    /**
     * Context from the last notifyDestroyed call, which quit() registers again.
     */
    static MIDletContext context;

    // The emulator records platformRequest and notifyDestroyed (its own would end the MIDlet and start
    // the launcher) so that the game quits without taking the test JVM's MIDlet with it.
    @BeforeClass
    public static void start() throws Exception {
        canvas = Game.start();
        real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(TitleTest.class.getClassLoader(),
                new Class[]{MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                        if (m.getName().equals("platformRequest")) {
                            requests.addElement(a[0]);
                            // Under MIDP, false tells the MIDlet it need not exit for the request
                            // to go ahead.
                            return Boolean.FALSE;
                        }
                        if (m.getName().equals("notifyDestroyed")) {
                            context = (MIDletContext) a[0];
                            quits++;
                            return null;
                        }
                        // destroyMIDletContext is also swallowed; any other method is invoked on
                        // the real emulator with the same arguments.
                        return m.getName().equals("destroyMIDletContext") ? null : m.invoke(real, a);
                    }
                }));
    }

    @Before
    public void atTitle() throws Exception {
        GameUtil.soundVolume = 5;
        canvas.sound.setMuted(false);
        // Storing here makes every setting() reading in a test compare against volume 5 with sound
        // on. If the game screen is off the title, or the title is not in state 1, a reset brings
        // it back.
        GameUtil.saveSetting(true, canvas, 1);
        if (ErrorLog.getScreen(canvas) != canvas.gameScreen)
            canvas.setScreen(canvas.gameScreen);
        if (canvas.gameScreen.screenIndex != 0 || !state(-1, 1))
            reset();
        title();
    }

    // The "reset" command, as "return to the title" runs it: a new GameScreen reads the setting.
    private static void reset() throws Exception {
        final GameScreen old = canvas.gameScreen;
        run("reset");
        // reset replaces the GameScreen object, so a different instance is what shows the command
        // has run.
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return canvas.gameScreen != old;
            }
        });
        title();
    }

    /**
     * Waits until the game screen is shown, on index 0, with an idle dialog and no lock, so that
     * the title takes keys.
     */
    private static void title() throws Exception {
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return ErrorLog.getScreen(canvas) == canvas.gameScreen && canvas.gameScreen.screenIndex == 0
                        && canvas.gameScreen.dialog.isIdle() && canvas.gameScreen.lockCount == 0;
            }
        });
    }

    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // Sets the title's state when set >= 0; tells whether it is `is`.
    private static boolean state(int set, int is) throws Exception {
        // The tests use these states: 1 for the title menu, 2 for the sound setting and 250 for
        // the news page.
        Field f = MainScreen.class.getDeclaredField("state");
        f.setAccessible(true);
        if (set >= 0)
            f.setInt(canvas.titleScreen, set);
        return f.getInt(canvas.titleScreen) == is;
    }

    private static void waitState(final int is) throws Exception {
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                try {
                    return state(-1, is);
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    /**
     * Presses RIGHT up to 8 times until the title cursor is on row n, which reaches any of the
     * rows 0 to 6 from any start. The assertion fails if the row is never reached.
     */
    private static void row(int n) throws Exception {
        Menu menu = (Menu) get(canvas.titleScreen, "menu");
        for (int i = 0; i < 8 && menu.cursor != n; i++)
            Game.press(RIGHT);
        assertEquals(n, menu.cursor);
    }

    private static void keys(int... ks) throws Exception {
        for (int i = 0; i < ks.length; i++)
            Game.press(ks[i]);
    }

    /**
     * Only queues the command; callers wait for its effect themselves, as reset() does.
     */
    private static void run(String cmd) {
        canvas.gameScreen.queueCommands(cmd.split(" "), false);
    }

    /**
     * Waits for the player's slot to reach the given value; -1 is what the tests see when the
     * sound is muted or stopped.
     */
    private static void slot(final int slot) throws Exception {
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return canvas.sound.slot == slot;
            }
        });
    }

    /**
     * Waits until the given screen index is up with an idle dialog, no lock and nothing busy, so
     * the next key press is handled there.
     */
    private static void on(final int screen) throws Exception {
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return canvas.gameScreen.screenIndex == screen && canvas.gameScreen.dialog.isIdle()
                        && canvas.gameScreen.lockCount == 0 && !canvas.gameScreen.busy;
            }
        });
    }

    // Holds the key until the n-th quit, gives the MIDlet its context back and releases the key.
    private static void quit(int key, final int n) throws Exception {
        // Pressed through the display access directly rather than Game.press, so no release is
        // sent before the quit.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                // The count shows notifyDestroyed ran n times, and the missing context shows the
                // emulator has dropped the MIDlet's context.
                return quits == n && MIDletBridge.getMIDletContext(Engine.Midlet.instance) == null;
            }
        });
        MIDletBridge.registerMIDletContext(context);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /**
     * Reads record 1 of the setting store. The tests find byte 0 is 1 with sound on and 0 with it
     * off, and byte 1 is the volume.
     */
    private static byte[] setting() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("setting", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    @Test
    public void helpAndAboutScrollAndGoBack() throws Exception {
        HelpScreen help = canvas.commandActor;
        row(2);
        Game.press(FIRE);
        assertSame(help, ErrorLog.getScreen(canvas));
        assertEquals(0, help.mode);
        assertTrue(((String) get(help, "text")).startsWith("\u65B9\u5411\u952E"));
        int visible = ((Integer) get(help, "visibleLines")).intValue();
        assertTrue(help.lineCount > visible);
        assertTrue(((Boolean) get(help, "scrollable")).booleanValue());
        keys(DOWN, DOWN);
        assertEquals(2, get(help, "firstLine"));
        Game.press(UP);
        assertEquals(1, get(help, "firstLine"));
        // UP (key -1) pressed while a frame runs is kept for the next tick
        ErrorLog.setInFrame(canvas, true);
        canvas.keyPressed(UP);
        ErrorLog.setInFrame(canvas, false);
        canvas.keyReleased(UP);
        Thread.sleep(200);
        assertEquals(0, get(help, "firstLine"));
        // Scrolling down more times than there are lines stops at lineCount - visible, the last
        // full page.
        for (int i = 0; i < help.lineCount; i++)
            help.scroll(false);
        assertEquals(help.lineCount - visible, get(help, "firstLine"));
        Game.press(BACK);
        assertSame(canvas.gameScreen, ErrorLog.getScreen(canvas));
        title();
        row(3);
        Game.press(FIRE);
        assertEquals(1, help.mode);
        assertEquals("RPG 1.0", get(help, "text"));
        assertFalse(((Boolean) get(help, "scrollable")).booleanValue());
        Game.press(DOWN);
        assertEquals(0, get(help, "firstLine"));
        Game.press(BACK);
        title();
    }

    @Test
    public void soundSettingFromTitleAndGameMenuStoresOrRestores() throws Exception {
        // Row 4 opens the sound setting in state 2. LEFT lowers 5 to 4, and BACK returns to state
        // 1 with 5 restored and nothing stored.
        row(4);
        Game.press(FIRE);
        assertTrue(state(-1, 2));
        Game.press(LEFT);
        assertEquals(4, GameUtil.soundVolume);
        Game.press(BACK);
        assertTrue(state(-1, 1));
        assertEquals(5, GameUtil.soundVolume);
        // FIRE confirms instead: RIGHT from 5 gives 6, which is stored as bytes 1 and 6.
        keys(FIRE, RIGHT, FIRE);
        assertTrue(state(-1, 1));
        assertEquals(6, GameUtil.soundVolume);
        assertEquals(1, setting()[0]);
        assertEquals(6, setting()[1]);
        row(0);
        // In play, OK is pressed until the menu on screen index 1 opens, and the key path then
        // reaches menu page 8, the sound page.
        Game.press(FIRE);
        on(4);
        slot(3);
        for (int i = 0; i < 10 && canvas.gameScreen.screenIndex != 1; i++)
            Game.press(OK);
        on(1);
        keys(DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, FIRE);
        NavigableMenu menu = (NavigableMenu) get(canvas.menuScreen, "menuController");
        assertEquals(8, menu.currentPage);
        // Worked case: the page opens at 6 and LEFT LEFT gives 4. At volume 1, LEFT mutes with
        // slot -1, and RIGHT brings slot 3 back.
        keys(LEFT, LEFT);
        assertEquals(4, GameUtil.soundVolume);
        GameUtil.soundVolume = 1;
        Game.press(LEFT);
        assertTrue(canvas.sound.muted);
        assertEquals(-1, canvas.sound.slot);
        Game.press(RIGHT);
        slot(3);
        // At volume 1, LEFT then BACK returns to page 2 with 6, the value when the page opened,
        // sound on and slot 3. FIRE, LEFT and OK then store 6 - 1 = 5.
        GameUtil.soundVolume = 1;
        keys(LEFT, BACK);
        assertEquals(2, menu.currentPage);
        assertEquals(6, GameUtil.soundVolume);
        assertFalse(canvas.sound.muted);
        slot(3);
        keys(FIRE, LEFT, OK);
        assertEquals(2, menu.currentPage);
        assertEquals(5, setting()[1]);
    }

    @Test
    public void newsPageOpensItsLinkOrQuits() throws Exception {
        // Row 6 with news shows the news page in state 250, marked dirty, with more rows than a
        // page and a cover image; DOWN scrolls to 1.
        row(6);
        Game.press(FIRE);
        waitState(250);
        WrappedText text = (WrappedText) get(canvas.titleScreen, "textView");
        assertTrue(text.dirty);
        assertTrue(text.maxScroll > text.pageRows);
        assertNotNull(get(canvas.titleScreen, "coverImage"));
        Game.press(DOWN);
        assertEquals(1, text.scrollPos);
        int asked = requests.size(), quit = quits;
        // OK requests the page's link and quits; BACK quits without a request. The title state is
        // then set back to 1 for the next test.
        quit(OK, quit + 1);
        assertEquals("http://localhost/", requests.elementAt(asked));
        quit(BACK, quit + 2);
        assertEquals(asked + 1, requests.size());
        state(1, 1);
    }

    @Test
    public void exitRowWithoutNewsQuitsAtOnceAndWapRowOpensWapUrl() throws Exception {
        // With no news, the exit row quits at once and the title stays in state 1. The news vector
        // is put back even if an assertion fails.
        Vector news = GameScreen.news;
        GameScreen.news = null;
        int quit = quits;
        try {
            row(6);
            quit(FIRE, quit + 1);
            assertTrue(state(-1, 1));
        } finally {
            GameScreen.news = news;
        }
        // Row 5 makes a platform request for the wap address without quitting, so the quit count
        // stays one above its value before the test.
        row(5);
        final int asked = requests.size();
        Game.press(FIRE);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return requests.size() > asked;
            }
        });
        assertEquals("http://localhost/wap", requests.lastElement());
        assertEquals(quit + 1, quits);
        assertTrue(state(-1, 1));
    }

    @Test
    public void musicFollowsTitleMapBattleAndJingle() throws Exception {
        // The title plays slot 0 with index -1, the map plays slot 3 and a fight on screen index 3
        // plays slot 1. FIRE is pressed up to 60 times to finish the battle, after which the map's
        // slot 3 returns.
        reset();
        slot(0);
        assertEquals(-1, canvas.sound.index);
        Game.press(FIRE);
        on(4);
        slot(3);
        run("fight 0 0 1 1 10");
        slot(1);
        assertEquals(3, canvas.gameScreen.screenIndex);
        for (int i = 0; i < 60 && canvas.gameScreen.screenIndex == 3; i++)
            Game.press(FIRE);
        on(4);
        slot(3);
        // effect 4 plays slot 2 with index 1 and then returns to slot 3 with index -1. stopsound
        // gives -1, and playsound 1 -1 gives slot 1.
        run("effect 4");
        slot(2);
        assertEquals(1, canvas.sound.index);
        slot(3);
        assertEquals(-1, canvas.sound.index);
        run("stopsound");
        slot(-1);
        run("playsound 1 -1");
        slot(1);
    }

    @Test
    public void volumeStepsZeroMutesAndBackRestores() throws Exception {
        MusicPlayer sound = canvas.sound;
        row(4);
        Game.press(FIRE);
        // Worked case: from 1, LEFT reaches 0, which mutes, drops the slot to -1 and stops the
        // player. A further LEFT stays at 0, and RIGHT gives 1 with slot 0 again.
        GameUtil.soundVolume = 1;
        Game.press(LEFT);
        assertEquals(0, GameUtil.soundVolume);
        assertTrue(sound.muted);
        assertEquals(-1, sound.slot);
        assertFalse(sound.isActive());
        Game.press(LEFT);
        assertEquals(0, GameUtil.soundVolume);
        Game.press(RIGHT);
        assertEquals(1, GameUtil.soundVolume);
        assertFalse(sound.muted);
        slot(0);
        // From 8, two RIGHTs stop at 9; from 1, LEFT then BACK restores 5, the value on entering.
        GameUtil.soundVolume = 8;
        keys(RIGHT, RIGHT);
        assertEquals(9, GameUtil.soundVolume);
        GameUtil.soundVolume = 1;
        keys(LEFT, BACK);
        assertEquals(5, GameUtil.soundVolume);
        assertFalse(sound.muted);
        slot(0);
        // With defaultVolume 0 and the page entered by setting its state instead of pressing FIRE,
        // RIGHT then BACK leaves volume 0 and muted. playAt while muted records slot 3 without
        // playing.
        GameUtil.defaultVolume = 0;
        state(2, 2);
        keys(RIGHT, BACK);
        assertEquals(0, GameUtil.soundVolume);
        assertTrue(sound.muted);
        assertEquals(-1, sound.slot);
        sound.playAt(3, -1);
        assertEquals(3, sound.slot);
        assertFalse(sound.isActive());
    }

    @Test
    public void settingIsReadBackOnTheNextStart() throws Exception {
        row(4);
        // From 5, five LEFTs reach 0, and FIRE stores it with byte 0 at 0. After reset the record
        // is read back: volume 0, muted, slot -1.
        keys(FIRE, LEFT, LEFT, LEFT, LEFT, LEFT, FIRE);
        assertEquals(0, setting()[0]);
        GameUtil.soundVolume = 5;
        canvas.sound.setMuted(false);
        reset();
        assertEquals(0, GameUtil.soundVolume);
        assertTrue(canvas.sound.muted);
        assertEquals(-1, canvas.sound.slot);
        row(4);
        // Three RIGHTs store 3 with sound on. saveSetting with false then reads the record back
        // over the changed in-memory volume and mute.
        keys(FIRE, RIGHT, RIGHT, RIGHT, FIRE);
        assertEquals(1, setting()[0]);
        GameUtil.soundVolume = 5;
        canvas.sound.setMuted(true);
        GameUtil.saveSetting(false, canvas, -1);
        assertEquals(3, GameUtil.soundVolume);
        assertFalse(canvas.sound.muted);
    }
}
