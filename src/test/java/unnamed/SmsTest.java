/*
 * Drives the running game in the emulator to check the SMS script commands msginfo, sendmsg,
 * maxsms, qqmsg and comment, and the cheat question that the '0' key opens on the map and in
 * battle. App properties are written into the emulator's JAD attributes, and private game fields
 * are read and written by reflection. Each helper blocks in Game.waitFor until the game shows the
 * state a test asserts next. Every test begins with toMap(). Because all tests share the static
 * canvas and GameUtil state, clean() runs after each one: it removes the test's properties, zeroes
 * and stores the SMS counters and flags, and sends the game back to the title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// SMS prompts, payment commands and cheat prompts; SmsGateway refuses unless a test sets paid.
public class SmsTest {
    /**
     * Canvas returned by the first Game.start(). Its gameScreen field is replaced when the game
     * restarts, so helpers read canvas.gameScreen afresh rather than keeping an old screen.
     */
    static ErrorLog canvas;
    /**
     * Each key that prop stored during a test, in order, so clean() can remove it. A key stored
     * twice appears twice, and its second removal finds nothing to remove.
     */
    static final Vector keys = new Vector();
    /**
     * Exact dialog text expected when the cheat question is asked; both cheat tests compare
     * against it.
     */
    static final String ASK = "\u53d1\u9001\u77ed\u4fe1\u5168\u56de\u590d\uff1f";

    @BeforeClass
    public static void start() throws Exception {
        canvas = Game.start();
    }

    // An app property as the run's own JAD would give it (the emulator's JAD table).
    private static void prop(String key, String value) throws Exception {
        // Reaches the Manifest held in Common's private jad field by reflection; only its main
        // attributes are changed.
        Field f = org.microemu.app.Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        Attributes a = ((Manifest) f.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
        // A null value removes the key instead of storing it. Both clean() and the switch-off
        // test's removal of the cheat code rely on this.
        if (value == null) {
            a.remove(new Attributes.Name(key));
        } else {
            a.putValue(key, value);
            // Only stored keys are recorded, so clean() can call prop(key, null) while walking
            // keys without the list growing under it.
            keys.addElement(key);
        }
    }

    /**
     * getDeclaredField looks only at the runtime class of o, not at its superclasses, so the name
     * must be declared on that class.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * The declaring class is passed separately so that a static field can be written with o null,
     * as clean() does for GameUtil.smsCount.
     */
    private static void set(Object o, Class c, String name, int value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, value);
    }

    /**
     * Restarts the game at the title, starts play with FIRE and waits for screen index 4, which is
     * the map in these tests. It then runs the one-tick delay command through run(), so the map's
     * script queue is known to be taking commands before the caller queues its own.
     */
    private static GameScreen toMap() throws Exception {
        Game.start();
        Game.press(Game.FIRE);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return canvas.gameScreen.screenIndex == 4;
            }
        });
        run(canvas.gameScreen, "delay 1");
        return canvas.gameScreen;
    }

    // Queues a script command as a script would and lets the game run it.
    private static void run(final GameScreen gs, String command) throws Exception {
        // 'sendmsg 1 1' splits into the command name and two arguments. This same array object is
        // what the wait below looks for.
        final String[] args = command.split(" ");
        gs.queueCommands(args, false);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                try {
                    // Vector.contains compares with equals, which for arrays is identity. The wait
                    // therefore ends only once this exact array has left the queue; a reflection
                    // failure counts as not yet.
                    return !((RoundRobinQueue) field(gs, "commandQueue")).items.contains(args);
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // Leaving the queue only means the command was taken; the pause gives the game time to act
        // on it before the caller asserts.
        Thread.sleep(200);
    }

    // Confirms the dialog once its text is out.
    private static void confirm() throws Exception {
        confirmAfter(0);
    }

    /**
     * Waits until the dialog text has stopped typing before pressing anything. A key of 0 means no
     * extra press, so confirm() sends FIRE alone while yes() sends RIGHT and then FIRE.
     */
    private static void confirmAfter(int key) throws Exception {
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return !canvas.gameScreen.dialog.typing;
            }
        });
        if (key != 0)
            Game.press(key);
        Game.press(Game.FIRE);
    }

    // Picks the second choice (yes) of the cheat question.
    private static void yes() throws Exception {
        confirmAfter(Game.RIGHT);
    }

    /**
     * Polls the screen's private cheatState until it equals state, and also requires the dialog to
     * be idle exactly when state is 0. The tests wait on 2 while the question is shown, 4 while a
     * result text is shown and 0 once the cheat is over.
     */
    private static void waitCheat(final Object screen, final int state) throws Exception {
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                try {
                    return ((Integer) field(screen, "cheatState")).intValue() == state
                            && canvas.gameScreen.dialog.isIdle() == (state == 0);
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    /**
     * Starts a fight with the fight script command, then waits until the battle screen has an
     * active unit, the dialog is idle and its menu shows page 1, so that a following key press
     * reaches the battle. Returns that unit.
     */
    private static Level toBattle(GameScreen gs) throws Exception {
        run(gs, "fight 0 1 1 1 11");
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                try {
                    return field(canvas.battleScreen, "activeUnit") != null && canvas.gameScreen.dialog.isIdle()
                            && ((NavigableMenu) field(canvas.battleScreen, "menu")).currentPage == 1;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        return (Level) field(canvas.battleScreen, "activeUnit");
    }

    /**
     * In-memory SMS values are reset first and only then stored by the save calls with true. That
     * way the next Game.start() reloads empty records instead of what a test sent; the paid test
     * shows these records are read back after a restart.
     */
    @After
    public void clean() throws Exception {
        SmsGateway.paid = false;
        GameUtil.smsEnabled = true;
        for (int i = 0; i < keys.size(); i++)
            prop((String) keys.elementAt(i), null);
        keys.removeAllElements();
        // One byte per message index, set to 1 once that index has been paid for; 128 entries
        // cover every index the tests use.
        GameUtil.messageBuffer = new byte[128];
        GameUtil.freeSmsUsed = false;
        GameUtil.smsLimit = 0;
        set(null, GameUtil.class, "smsCount", 0);
        GameUtil.saveMessage(true);
        GameUtil.saveFlags(true);
        GameUtil.saveSmsCount(true);
        GameScreen gs = canvas.gameScreen;
        // Off the title, lockCount is cleared before reset is queued, which is the same step the
        // paid test takes before its own reset. Game.start() then brings the game back to the
        // title.
        if (gs.screenIndex != 0) {
            gs.lockCount = 0;
            gs.queueCommands(new String[]{"reset"}, false);
        }
        Game.start();
    }

    @Test
    public void msginfoShowsIntroAndRefusedSendmsgShowsFaileThenTitle() throws Exception {
        prop("SMS-Intro1", "intro one");
        prop("SMS-Billing-Code1", "bill one");
        prop("SMS-Faile", "failed");
        GameScreen gs = toMap();
        // msginfo shows the SMS-Intro1 text in the dialog, and it must be confirmed before the
        // next command.
        run(gs, "msginfo 1");
        assertTrue(gs.dialog.visible);
        assertEquals("intro one", gs.dialog.text);
        confirm();
        // The gateway refuses this send. With second argument 1 the result is 0, nothing is
        // recorded in messageBuffer[1] and the dialog stays idle, while smsNumber shows the
        // SMS-Billing-Code1 value was used.
        run(gs, "sendmsg 1 1");
        assertEquals(0, gs.result);
        assertEquals(0, GameUtil.messageBuffer[1]);
        assertEquals("bill one", GameUtil.smsNumber);
        assertTrue(gs.dialog.isIdle());
        // With second argument 0 the refusal shows the SMS-Faile text. After it is confirmed,
        // Game.start() finds a new GameScreen, so the game went back to the title.
        run(gs, "sendmsg 1 0");
        assertEquals(0, gs.result);
        assertEquals("failed", gs.dialog.text);
        confirm();
        Game.start();
        assertTrue(gs != canvas.gameScreen);
    }

    @Test
    public void maxsmsStoresLimitAndLimitBoxClosesOnRightSoftKey() throws Exception {
        prop("SMS-Billing-Code2", "bill two");
        prop("smsMax", "no more");
        GameScreen gs = toMap();
        // maxsms 1 sets a limit of one send.
        run(gs, "maxsms 1");
        run(gs, "sendmsg 2 1");
        run(gs, "sendmsg 2 1");
        assertNull(field(gs, "messageBox"));
        // a refused send does not count; one sent earlier does
        set(null, GameUtil.class, "smsCount", 1);
        // With one send counted, the next send hits the limit: result 0 and a HelpScreen message
        // box holding the smsMax text.
        run(gs, "sendmsg 2 1");
        assertEquals(0, gs.result);
        HelpScreen box = (HelpScreen) field(gs, "messageBox");
        assertEquals("no more", field(box, "text"));
        // SOFT_LEFT and FIRE leave the box open; only SOFT_RIGHT closes it, and closing leaves no
        // lock or block count behind.
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.FIRE);
        assertNotNull(field(gs, "messageBox"));
        Game.press(Game.SOFT_RIGHT);
        assertNull(field(gs, "messageBox"));
        assertEquals(0, gs.lockCount);
        assertEquals(0, gs.blockCount);
        // The limit is cleared in memory only, so reading 1 after reset and start shows that
        // maxsms stored it.
        GameUtil.smsLimit = 0;
        run(gs, "reset");
        Game.start();
        assertEquals(1, GameUtil.smsLimit);
    }

    @Test
    public void qqmsgAsksOverIntroAndRefusedRatingShowsRefusalPage() throws Exception {
        prop("SMS-Intro3", "intro three");
        prop("SMSGameID2", "G42");
        prop("Term", "T1");
        prop("QQChannelID", "Q7");
        GameScreen gs = toMap();
        // qqmsg 3 asks with a choice box holding the SMS-Intro3 text. SOFT_RIGHT declines with
        // result 0; SOFT_LEFT accepts with result 1 and leaves no lock.
        run(gs, "qqmsg 3");
        assertEquals(1, GameUtil.choiceOpen);
        assertEquals("intro three", field(field(gs, "choiceBox"), "text"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(0, GameUtil.choiceOpen);
        assertEquals(0, gs.result);
        run(gs, "qqmsg 3");
        Game.press(Game.SOFT_LEFT);
        assertEquals(1, gs.result);
        assertEquals(0, gs.lockCount);
        // comment opens the free-SMS offer with its image. DOWN then SOFT_LEFT sends, and the wait
        // for offerState 2 lets that refused send finish.
        run(gs, "comment");
        assertEquals(Boolean.TRUE, field(gs, "freeSmsOffer"));
        assertNotNull(field(gs, "offerImage"));
        Game.press(Game.DOWN);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return GameUtil.offerState == 2;
            }
        });
        // The number ends with the SMSGameID2, Term and channel id property values around a fixed
        // M. The refusal leaves freeSmsUsed false, also after SOFT_RIGHT and a restart.
        assertTrue(GameUtil.smsNumber.endsWith(" G42 T1 M Q7"));
        assertFalse(GameUtil.freeSmsUsed);
        Game.press(Game.SOFT_RIGHT);
        Game.start();
        assertFalse(GameUtil.freeSmsUsed);
    }

    @Test
    public void cheatKeysAskTrySendAndTakeTheRefusal() throws Exception {
        prop("SMS-Cheat-Code1", "cheat one");
        prop("SMS-Cheat-Code0", "cheat zero");
        GameScreen gs = toMap();
        Level hero = (Level) gs.actors.elementAt(0);
        // Stat (3, 0) is set to 1 so any change from the cheat would show. On the map, '0' asks
        // with ASK and uses SMS-Cheat-Code1; the refusal leaves the stat at 1.
        hero.setStat(3, 0, 1, true);
        Game.press('0');
        waitCheat(canvas.scene, 2);
        assertEquals(ASK, gs.dialog.text);
        yes();
        waitCheat(canvas.scene, 0);
        assertEquals("cheat one", GameUtil.smsNumber);
        assertEquals(1, hero.getStat(3, 0));
        // In battle the same key uses SMS-Cheat-Code0, and the refused send leaves the unit's stat
        // (0, 0) at its battle-start value.
        Level unit = toBattle(gs);
        int level = unit.getStat(0, 0);
        Game.press('0');
        waitCheat(canvas.battleScreen, 2);
        assertEquals(ASK, gs.dialog.text);
        yes();
        waitCheat(canvas.battleScreen, 0);
        assertEquals("cheat zero", GameUtil.smsNumber);
        assertEquals(level, unit.getStat(0, 0));
    }

    @Test
    public void switchOffOrMissingCodeKeepsEveryPaymentShut() throws Exception {
        SmsGateway.paid = true;
        prop("SMS-Intro6", "intro six");
        prop("SMS-Billing-Code6", "bill six");
        prop("SMS-Cheat-Code1", "cheat one");
        GameScreen gs = toMap();
        // With the switch off, msginfo shows nothing, sendmsg gives 0 even though the gateway
        // would pay, and '0' opens no cheat question.
        GameUtil.smsEnabled = false;
        run(gs, "msginfo 6");
        assertTrue(gs.dialog.isIdle());
        run(gs, "sendmsg 6 1");
        assertEquals(0, gs.result);
        Game.press('0');
        assertEquals(0, canvas.scene.cheatState);
        GameUtil.smsEnabled = true;
        // Switched back on, a missing SMS-Cheat-Code1 still keeps the cheat shut.
        prop("SMS-Cheat-Code1", null);
        Game.press('0');
        assertEquals(0, canvas.scene.cheatState);
        // Index 7 has no SMS-Billing-Code7 property, so the send gives result 0 and nothing is
        // recorded for index 6 or 7. With no SMS-Faile property set, the dialog shows the built-in
        // text compared below.
        run(gs, "sendmsg 7 0");
        assertEquals(0, gs.result);
        assertEquals(0, GameUtil.messageBuffer[6] + GameUtil.messageBuffer[7]);
        assertEquals("\u53D1\u9001\u77ED\u4FE1\u5931\u8D25,\u65E0\u6CD5\u7EE7\u7EED\u6E38\u620F\uFF0C\u6E38\u620F\u5C06\u9000\u51FA\u3002",
                gs.dialog.text);
    }

    @Test
    public void paidSendsAreRecordedCountedAndKept() throws Exception {
        SmsGateway.paid = true;
        prop("SMS-Intro4", "intro four");
        prop("SMS-Billing-Code4", "bill four");
        prop("SMS-Billing-Code5", "bill five");
        prop("SMS-Cheat-Code0", "cheat zero");
        prop("SMS-Cheat-Code1", "cheat one");
        prop("SMS-Cheat-Text2", "done");
        GameScreen gs = toMap();
        // With paid set and a limit of one, sendmsg 4 succeeds with result 1 and marks
        // messageBuffer[4]. Sending index 4 again gives 3 instead of sending.
        run(gs, "maxsms 1");
        run(gs, "sendmsg 4 0");
        assertEquals(1, gs.result);
        assertEquals(1, GameUtil.messageBuffer[4]);
        run(gs, "sendmsg 4 0");
        assertEquals(3, gs.result);
        // msginfo for the paid index 4 stays silent. sendmsg 5 then hits the one-send limit and
        // opens the limit box, which SOFT_RIGHT closes.
        run(gs, "msginfo 4 1");
        assertTrue(gs.dialog.isIdle());
        run(gs, "sendmsg 5 1");
        assertEquals(0, gs.result);
        assertNotNull(field(gs, "messageBox"));
        Game.press(Game.SOFT_RIGHT);
        // maxsms 0 lifts the limit so the free offer can send; the accepted offer sets freeSmsUsed
        // and withdraws the offer.
        run(gs, "maxsms 0");
        run(gs, "comment");
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return GameUtil.freeSmsUsed;
            }
        });
        assertEquals(Boolean.FALSE, field(gs, "freeSmsOffer"));
        Level hero = (Level) gs.actors.elementAt(0);
        // A paid map cheat raises stat (3, 0) to the value of stat (2, 3). The paid battle cheat
        // adds 1 to stat (0, 0) and shows SMS-Cheat-Text2 at cheat state 4 until it is confirmed.
        hero.setStat(3, 0, 1, true);
        Game.press('0');
        waitCheat(canvas.scene, 2);
        yes();
        waitCheat(canvas.scene, 0);
        assertEquals(hero.getStat(2, 3), hero.getStat(3, 0));
        Level unit = toBattle(gs);
        int level = unit.getStat(0, 0);
        Game.press('0');
        waitCheat(canvas.battleScreen, 2);
        yes();
        waitCheat(canvas.battleScreen, 4);
        assertEquals("done", gs.dialog.text);
        assertEquals(level + 1, unit.getStat(0, 0));
        confirm();
        waitCheat(canvas.battleScreen, 0);
        // Only the in-memory copies are cleared. After reset and a new start both come back, which
        // shows the paid index and the free-send flag were stored, and comment no longer offers
        // the free send.
        GameUtil.messageBuffer[4] = 0;
        GameUtil.freeSmsUsed = false;
        gs.lockCount = 0;
        run(gs, "reset");
        gs = toMap();
        assertEquals(1, GameUtil.messageBuffer[4]);
        assertTrue(GameUtil.freeSmsUsed);
        run(gs, "comment");
        assertEquals(Boolean.FALSE, field(gs, "freeSmsOffer"));
    }
}
