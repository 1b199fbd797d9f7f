/*
 * Checks the script interpreter by feeding it lines directly and watching what the game does.
 * queue holds the frame loop off with waitTicks and, when asked, calls runScript once per line on
 * the test thread, so effects can be asserted right away. test wraps a condition in if / money 1 /
 * end, sees whether the money changed, and then restores the money. All tests share one game
 * started from the title in start, and each begins with idle to wait for a quiet map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ScriptTest {
    static ErrorLog canvas;
    static GameScreen gs;
    static Scene scene;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Game.start();
        gs = canvas.gameScreen;
        // FIRE on the title starts a new game.
        Game.press(Game.FIRE);
        idle();
        scene = canvas.scene;
    }

    private static void idle() throws Exception {
        Field f = GameScreen.class.getDeclaredField("commandQueue");
        f.setAccessible(true);
        final RoundRobinQueue q = (RoundRobinQueue) f.get(gs);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                // A quiet map: screen 4 with a player, no lock or block, no dialog, and an empty
                // command queue.
                return gs.screenIndex == 4 && canvas.scene.actorAt(0) != null && gs.lockCount == 0 && gs.blockCount == 0
                        && !gs.dialog.visible && q.items.size() == 0;
            }
        });
    }

    private static void key(int k, boolean down) {
        if (down)
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(k);
        else
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(k);
    }

    // Holds an arrow key until the player stands on the next tile.
    private static void walk(int k) throws Exception {
        final Actor p = canvas.scene.actorAt(0);
        final int x = p.tileX, y = p.tileY;
        // The key is held and released only once the tile changes, so exactly one step is taken.
        key(k, true);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return p.tileX != x || p.tileY != y;
            }
        });
        key(k, false);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return p.phase == 0;
            }
        });
    }

    // Queues script lines while the frame loop is held off by waitTicks; with now set, runs them
    // on this thread.
    private static void queue(boolean now, String... lines) {
        Object[] cmds = new Object[lines.length];
        for (int i = 0; i < lines.length; i++)
            cmds[i] = lines[i].split(" ");
        gs.waitTicks = 10000;
        gs.queueCommands(cmds, false);
        // Calls runScript once per line, as many times as there are lines; without now, the lines
        // stay queued for the frame loop to run once waitTicks is back to 0.
        for (int i = 0; now && i < lines.length; i++)
            gs.runScript();
        gs.waitTicks = 0;
    }

    private static void run(String... lines) {
        queue(true, lines);
    }

    private static void await(final boolean visible) throws Exception {
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return gs.dialog.visible == visible && !gs.dialog.typing;
            }
        });
    }

    private static boolean test(String condition) {
        int money = gs.money;
        run("if " + condition, "money 1", "end");
        boolean passed = gs.money != money;
        // Restoring the money leaves the check with no lasting effect.
        gs.money = money;
        return passed;
    }

    @Test
    public void cutsceneScriptRunsThroughItsCommands() throws Exception {
        idle();
        final Actor p = scene.actorAt(0);
        assertTrue(test("!event[1]"));
        gs.queueCommands(new String[]{"trigger", "1"}, false);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return gs.dialog.visible;
            }
        });
        assertTrue(scene.curtainClosed);
        assertEquals(-1, gs.dialog.speakerId);
        Game.press(Game.FIRE);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return scene.scrolling;
            }
        });
        // The player actor is unset while the camera pans, and comes back afterwards.
        assertNull(scene.playerActor);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return gs.dialog.visible && gs.dialog.popup;
            }
        });
        assertSame(p, scene.playerActor);
        assertFalse(scene.curtainClosed);
        idle();
        assertTrue(test("event[1]"));
    }

    @Test
    public void elderAsksAndTheChoiceDecides() throws Exception {
        idle();
        int money = gs.money;
        walk(Game.DOWN);
        for (int i = 0; i < 4; i++)
            walk(Game.RIGHT);
        // From the start at (4,4), one step down and four right reach (8,5); UP then runs into the
        // elder, as in MapTest.
        Game.press(Game.UP);
        assertEquals(1, gs.dialog.speakerId);
        assertEquals("\u6751\u957F", gs.dialog.speakerName);
        assertNotNull(ResourceCache.getFont("say_head"));
        Game.press(Game.FIRE);
        assertEquals(0, gs.dialog.speakerId);
        Game.press(Game.FIRE);
        assertEquals("\u613F\u610F|\u4E0D\u613F\u610F", gs.dialog.choices);
        // With two choices, RIGHT from 0 gives 1, RIGHT from 1 wraps to 0 and LEFT from 0 wraps
        // back to 1; the last LEFT leaves 0 for FIRE.
        Game.press(Game.RIGHT);
        assertEquals(1, gs.dialog.selectedChoice);
        Game.press(Game.RIGHT);
        Game.press(Game.LEFT);
        assertEquals(1, gs.dialog.selectedChoice);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertEquals(0, gs.result);
        Game.press(Game.FIRE);
        idle();
        assertTrue(test("choice=0"));
        assertEquals(2, gs.actors.size());
        assertEquals(2, ((Level) gs.actors.elementAt(1)).id);
        assertEquals(money + 50, gs.money);
        // The head font is loaded during the talk and released after it.
        assertNull(ResourceCache.getFont("say_head"));
        assertEquals(8, scene.actorAt(0).tileX);
        assertEquals(5, scene.actorAt(0).tileY);
    }

    @Test
    public void conditionsFollowPrecedenceAndReadTheirOperands() throws Exception {
        idle();
        // & binds tighter than |, so 1|0&0 is 1|(0&0); comparisons go left to right, so 3>2>1 is
        // (3>2)>1, that is 1>1, false; ! binds tighter than &.
        assertTrue(test("1|0&0"));
        assertFalse(test("(1|0)&0"));
        assertTrue(test("0&1|1"));
        assertFalse(test("3>2>1"));
        assertFalse(test("!0&0"));
        assertFalse(test("!(0|1)"));
        assertTrue(test("1<2&12>9&5=5"));
        // An unbalanced bracket makes the condition false.
        assertFalse(test("1)"));
        assertFalse(test("(1"));
        gs.money = 30;
        gs.result = 2;
        // money[5] reads money plus 5, so 30 gives 35.
        assertTrue(test("money=30&money[5]=35&result=2"));
        run("item 1 2");
        assertTrue(test("item[1,2]"));
        assertFalse(test("item[1,3]"));
        run("item 1 -9");
        GameUtil.messageBuffer[3] = 1;
        // After setvar 3, %var% reads as 3, so msg[%var%] is msg[3].
        run("setvar 3");
        assertTrue(test("msg[3]&msg[%var%]&!msg[4]"));
        GameUtil.messageBuffer[3] = 0;
        Actor p = scene.actorAt(0);
        assertTrue(test("status[3]=" + p.tileX + "&status[4]=" + p.tileY + "&status[7]<0"));
        // if 0 skips up to its matching end, inner if and end included, so only money 4 runs: 30
        // becomes 34.
        run("if 0", "if 1", "money 1", "end", "money 2", "end", "money 4");
        assertEquals(34, gs.money);
    }

    @Test
    public void commandsChangePartyActorsTilesMoneyAndVariables() throws Exception {
        idle();
        int size = gs.actors.size();
        run("aplayer 10");
        Level member = (Level) gs.actors.elementAt(size);
        assertEquals(10, member.id);
        run("state 1 -1");
        assertEquals(1, member.getStat(3, 0));
        assertEquals(member.getStat(4, 3), member.getStat(5, 0));
        run("baplayer 10", "dplayer 10");
        assertEquals(size, gs.actors.size());
        run("aplayer 10");
        // Adding member 10 again gives back the same Level object that was removed.
        assertSame(member, gs.actors.elementAt(size));
        run("baplayer 10", "dplayer 10", "bdplayer 10", "aplayer 10", "dplayer 10");
        assertEquals(size, gs.actors.size());

        run("cserial 5 1,1/3,1", "cevent 6 money,1", "csprite 9 Bob 10 6 2 1 2 4 4*2*2 npc serial 5 0 6");
        Actor bob = scene.actorAt(9);
        assertTrue(bob.state instanceof SerialBehavior);
        // Slot 6 holds the event built by cevent, and its first entry is the actor's first choice.
        assertSame(((Object[]) gs.slots[6])[0], bob.choices[0]);
        run("control 9 still", "msprite 9 3 7 1", "uface 9 5", "setSprite 9 0", "cserial 4 2,1", "sserial 9 4", "backward 9");
        assertEquals(3, bob.tileX);
        assertEquals(7, bob.tileY);
        assertEquals(1, bob.direction);
        assertEquals(5, bob.priority);
        assertFalse(bob.visible);
        assertSame(gs.slots[4], bob.path);
        final Actor b = bob;
        // backward walks the slot-4 path, so the actor ends on column 2 facing 3.
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return b.tileX == 2 && b.direction == 3 && b.phase == 0;
            }
        });
        run("dsprite 9");
        assertNull(scene.actorAt(9));

        // Tile (5,6) in the row-major layers.
        int i = 6 * scene.width + 5;
        run("map 0 5 6 3", "map 1 5 6 4", "map 2 5 6 1");
        assertEquals(3, scene.layerA[i]);
        assertEquals(4, scene.layerB[i]);
        // Value 1 in layer 2 turns the tile into a wall; the next run puts all three layers back.
        assertEquals(-2, scene.actorAt(0).blockerAt(scene, 5, 6));
        run("map 0 5 6 1", "map 1 5 6 0", "map 2 5 6 0");

        int money = gs.money;
        run("money 100000", "halt", "money 7");
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                // The money is capped at 99999.
                return gs.money == 99999;
            }
        });
        gs.money = money;
        run("setcolor 2 255 128 0", "cansave 0", "setbefall 2 3", "netactive");
        assertEquals(0xFF8000, GameUtil.menuBorderColors[2]);
        assertFalse(scene.cursorOn);
        // setbefall 2 3 sets a new encounter count between 2 and 2 + 3; the next run puts back the
        // colour, saving and the encounter range.
        assertTrue(scene.fightSteps >= 2 && scene.fightSteps <= 5);
        assertEquals(1, gs.result);
        run("setcolor 2 0 0 0", "cansave 1", "setbefall 6 6");

        Actor p = scene.actorAt(0);
        String back = "scene 0 " + p.tileX + " " + p.tileY + " " + p.direction;
        // A scene change needs the frame loop, so these lines are only queued; back returns to the
        // saved tile and direction.
        queue(false, "scene 1 7 17 0", "stage 4 0");
        idle();
        assertEquals(1, scene.sceneId);
        assertEquals(17, scene.actorAt(0).tileY);
        queue(false, back, "stage 4 0");
        idle();
        assertEquals(0, scene.sceneId);
    }

    @Test
    public void dialogsPageChooseAndCloseThemselves() throws Exception {
        idle();
        // The \n in the text is a backslash followed by n, two characters each, so the D is at
        // index 9 and begins the second page after three lines.
        queue(false, "say -1 A\\nB\\nC\\nD");
        await(true);
        assertEquals(0, gs.dialog.startIndex);
        Game.press(Game.FIRE);
        await(true);
        assertEquals(9, gs.dialog.startIndex);
        Game.press(Game.FIRE);
        await(false);
        assertEquals(0, gs.lockCount);
        // "$$1" (3 chars) becomes item 1's name (2 chars) and is typed out in full
        queue(false, "say -1 $$1");
        await(true);
        assertEquals("\u836F\u8349", gs.dialog.text);
        assertEquals(2, gs.dialog.shownLength);
        Game.press(Game.FIRE);
        await(false);

        // LEFT from the first of three choices wraps to the last, 2.
        queue(false, "choose -1 Q a|b|c");
        await(true);
        Game.press(Game.LEFT);
        assertEquals(2, gs.dialog.selectedChoice);
        Game.press(Game.FIRE);
        await(false);
        assertEquals(2, gs.result);

        // Without arguments, info is framed and lasts 30; with a duration of 3 it is unframed; a
        // third argument of 1 frames it again, and the width is the widest line plus 5.
        queue(false, "info Hi");
        await(true);
        assertTrue(gs.dialog.framed);
        assertEquals(30, gs.dialog.duration);
        await(false);
        queue(false, "info Hi 3");
        await(true);
        assertFalse(gs.dialog.framed);
        assertEquals(3, gs.dialog.duration);
        await(false);
        queue(false, "info Hi\\nLonger 3 1");
        await(true);
        assertTrue(gs.dialog.framed);
        assertEquals(2, gs.dialog.lines);
        assertEquals(ErrorLog.font.stringWidth("Longer") + 5, gs.dialog.width);
        await(false);

        queue(false, "ftext 1", "ftextposx 20", "ftextposy 100", "ftextmaxline 2", "say -1 X");
        await(true);
        assertEquals(20, gs.dialog.x);
        assertEquals(100, gs.dialog.y);
        assertEquals(2, gs.dialog.rows);
        Game.press(Game.FIRE);
        await(false);
        // ftextwait holds the script while the dialog is open, with no lock, so money 1 only runs
        // after FIRE; then ftext 0 ends the custom layout and control 0 manual gives the player
        // ActionState.
        queue(false, "ftext 1 0 1", "say -1 Y", "ftextwait", "money 1", "ftext 0", "control 0 manual");
        int money = gs.money;
        await(true);
        assertEquals(0, gs.lockCount);
        Thread.sleep(300);
        assertEquals(money, gs.money);
        Game.press(Game.FIRE);
        idle();
        assertEquals(money + 1, gs.money);
        assertFalse(gs.dialog.customLayout);
        assertTrue(scene.actorAt(0).state instanceof ActionState);
    }
}
