/*
 * The tests share one running game, and each one starts where the previous one left the player, so
 * renaming, reordering or skipping a test changes the positions that later asserts expect. A
 * daemon watcher samples private fields by reflection every 5 ms and ORs what it saw into the
 * static flags. A test can therefore check that a short effect happened at some point even after
 * it has ended. Tests reset the flags they check before acting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The map as a player meets it, in order: new game, walking and talking, the effects, then the
// rules under them on the scene that is left loaded.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static ErrorLog canvas;
    static GameScreen gs;
    // what a watcher thread saw: transition types as bits, loading, shake, letterbox, light, pan
    static volatile int types;
    static volatile boolean loading, shake, curtain, light, pan;
    /**
     * guardMaxX only ever grows; villagerSteps counts every change of actor 2's tile, as the
     * watcher samples it.
     */
    static volatile int guardMaxX, villagerSteps;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Game.start();
        gs = canvas.gameScreen;
        Thread watcher = new Thread() {
            public void run() {
                // Starting at -1, the first sample of the villager always counts as one step.
                int vx = -1, vy = -1;
                while (true) {
                    try {
                        SlideTransition t = (SlideTransition) get(gs, "transition");
                        // animationType is used as a bit index, so type 1 sets bit 2, which t1
                        // checks with types & 2; a negative type means no transition and adds
                        // nothing.
                        if (t.animationType >= 0)
                            types |= 1 << t.animationType;
                        loading |= ((Boolean) get(canvas, "loading")).booleanValue();
                        shake |= ((Boolean) get(gs, "shake")).booleanValue();
                        Scene s = canvas.scene;
                        curtain |= s.curtainClosed;
                        light |= s.lightOn;
                        pan |= s.scrolling;
                        // Slots 3 and 2 are the actors that t2 treats as the guard and the
                        // villager.
                        Actor g = s.actorAt(3), v = s.actorAt(2);
                        if (g != null && g.tileX > guardMaxX)
                            guardMaxX = g.tileX;
                        if (v != null && (v.tileX != vx || v.tileY != vy)) {
                            villagerSteps++;
                            vx = v.tileX;
                            vy = v.tileY;
                        }
                        Thread.sleep(5);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        };
        // As a daemon, the endless loop does not keep the test JVM alive after the last test.
        watcher.setDaemon(true);
        watcher.start();
    }

    static Object get(Object o, String name) throws Exception {
        // getDeclaredField only finds fields declared on the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static RoundRobinQueue queue() throws Exception {
        return (RoundRobinQueue) get(gs, "commandQueue");
    }

    static Actor player() {
        return canvas.scene.actorAt(0);
    }

    // one held press; waits until the player stands on a tile again
    static void step(int key) throws Exception {
        Game.press(key);
        // If the press did not start a move, phase is already 0 and the wait returns at once.
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return player().phase == 0;
            }
        });
    }

    // runs the script out, answering every dialog with FIRE (the first choice)
    static void finishScript() throws Exception {
        // A non-popup dialog is answered with FIRE; a popup is only waited on. The loop ends once
        // the queue is empty and no dialog, lock or wait tick is left.
        for (int i = 0; i < 200; i++) {
            if (gs.dialog.visible && !gs.dialog.popup)
                Game.press(Game.FIRE);
            else if (queue().items.size() == 0 && !gs.dialog.visible && gs.lockCount == 0 && gs.waitTicks == 0)
                return;
            else
                Thread.sleep(50);
        }
        throw new AssertionError("the script did not end");
    }

    static DataInputStream bytes(int... b) {
        byte[] a = new byte[b.length];
        for (int i = 0; i < b.length; i++)
            a[i] = (byte) b[i];
        return new DataInputStream(new ByteArrayInputStream(a));
    }

    /**
     * FIRE on the title starts a new game; the wait is for screen 4, where the map and its scripts
     * run.
     */
    @Test
    public void t1_newGameRunsScriptZeroAndShowsSceneZero() throws Exception {
        Game.press(Game.FIRE);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return gs.screenIndex == 4;
            }
        });
        finishScript();
        assertEquals(1, gs.actors.size());
        assertEquals(1, ((Level) gs.actors.elementAt(0)).id);
        assertEquals(0, canvas.scene.sceneId);
        Actor p = player();
        assertEquals(4, p.tileX);
        assertEquals(4, p.tileY);
        assertEquals(2, p.direction);
        assertEquals("sprite_hero", p.spriteName);
        assertSame(p, canvas.scene.playerActor);
        assertEquals(6, canvas.scene.actors.size());
        // Bit 2 is set by a transition of animationType 1, which the watcher saw while the scene
        // came up.
        assertTrue("iris in on the player", (types & 2) != 0);
        assertTrue(loading);
    }

    @Test
    public void t2_playerWalksIsStoppedTalksAndTheOthersMove() throws Exception {
        // Keeps the encounter count far from zero, where t7 shows that a fight is queued.
        canvas.scene.fightSteps = 1000;
        Actor p = player();
        step(Game.RIGHT);
        assertEquals(5, p.tileX);
        step(Game.RIGHT);
        // The player only turns to face the wall (direction 1) and stays at x 5.
        assertEquals("the blocked tile (6,4) stops the player", 5, p.tileX);
        assertEquals(1, p.direction);
        step(Game.DOWN);
        step(Game.RIGHT);
        step(Game.RIGHT);
        step(Game.RIGHT);
        assertEquals(8, p.tileX);
        assertEquals(5, p.tileY);
        // With the 240-pixel-wide screen, the view keeps p.x + 8 at its horizontal middle, 120;
        // originY stays 0.
        assertEquals("the view follows the player", 120 - (p.x + 8), canvas.scene.originX);
        assertEquals(0, canvas.scene.originY);
        // walking into the elder is stopped and runs his script; its choice 0 pays 50
        step(Game.UP);
        assertEquals(5, p.tileY);
        assertEquals(0, p.direction);
        assertTrue(gs.dialog.visible);
        assertEquals("\u6751\u957F", gs.dialog.speakerName);
        final Actor guard = canvas.scene.actorAt(3);
        // Waits for the guard to stand on a whole tile, so the sampled tileX is not taken in the
        // middle of a step.
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return guard.phase == 0;
            }
        });
        int guardX = guard.tileX;
        // 600 ms covers several of the watcher's and the game's ticks, and the guard's tileX must
        // not change while the dialog is open.
        Thread.sleep(600);
        assertEquals("the guard waits while the elder speaks", guardX, guard.tileX);
        finishScript();
        assertEquals(50, gs.money);
        assertEquals(2, gs.actors.size());
        // FIRE while facing him runs it again
        Game.press(Game.FIRE);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return gs.dialog.visible;
            }
        });
        finishScript();
        assertEquals("the reward is given once", 50, gs.money);
        assertEquals(5, p.tileY);
        assertEquals(6, guard.tileY);
        // The guard's path of right 2, left 2 keeps him somewhere in columns 12 to 14.
        assertTrue(guard.tileX >= 12 && guard.tileX <= 14);
        // the guard walks his path right 2, left 2; the villager wanders
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return guardMaxX == 14 && villagerSteps > 1;
            }
        });
        assertEquals(8, canvas.scene.actorAt(1).tileX);
    }

    @Test
    public void t3_cutsceneAndDoorShowTheirEffects() throws Exception {
        // Clears the flags so that only this test's effects count.
        types = 0;
        loading = false;
        // Gives the villager the still state so its tile stays fixed during the walk below.
        canvas.scene.actorAt(2).setState(ResourceCache.getState("still"));
        // From (8,5), four steps left and three down end on (4,8).
        for (int i = 0; i < 4; i++)
            step(Game.LEFT);
        for (int i = 0; i < 3; i++)
            step(Game.DOWN);
        assertEquals(8, player().tileY);
        assertTrue("the trigger tile (4,8) runs script 1", gs.dialog.visible || gs.lockCount > 0);
        finishScript();
        // Bit 32 is animationType 5 and bit 128 is animationType 7; the scene flags must also have
        // been seen set at some point, and the asserts below show they are cleared afterwards.
        assertTrue("letterbox", (types & 32) != 0 && curtain);
        assertTrue("shake", shake);
        assertTrue("lighting fade", (types & 128) != 0 && light);
        assertTrue("camera pan", pan);
        assertFalse(canvas.scene.curtainClosed);
        assertFalse(canvas.scene.lightOn);
        assertFalse(((Boolean) get(gs, "shake")).booleanValue());
        assertSame(player(), canvas.scene.playerActor);
        assertEquals(0, gs.blockCount);
        // the door (18,12): iris out, loading, scene 1 and iris in, then back by its door (7,18)
        types = 0;
        // Puts the player on (17,12) facing 1, so the next RIGHT step lands on the door tile
        // (18,12).
        gs.queueCommands(new String[]{"msprite", "0", "17", "12", "1"}, false);
        finishScript();
        step(Game.RIGHT);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return canvas.scene.sceneId == 1;
            }
        });
        finishScript();
        // Needs both bits, those of animationType 0 and 1.
        assertTrue("iris out, iris in", (types & 3) == 3);
        assertTrue(loading);
        // Draws the loading view into a plain 240×320 off-screen image, and paintLoading must
        // report true.
        assertTrue(gs.paintLoading(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics()));
        step(Game.DOWN);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return canvas.scene.sceneId == 0;
            }
        });
        finishScript();
        // Coming back through the door leaves the player in column 17 of scene 0.
        assertEquals(17, player().tileX);
        // a scene change with no effect after its iris out leaves the player free to walk
        gs.queueCommands(new String[]{"scene", "0", "17", "12", "3"}, false);
        finishScript();
        step(Game.LEFT);
        // The player walks from 17 to 16, so the scene command did not leave the player locked.
        assertEquals(16, player().tileX);
        // the tint lets the map show through
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(4, 4);
        javax.microedition.lcdui.Graphics g = img.getGraphics();
        g.setColor(0xF0F0F0);
        g.fillRect(0, 0, 4, 4);
        g.setColor(0);
        // Black at level 5 over 0xF0 gives a blue channel near 0x78, which is half of 0xF0,
        // checked within 2.
        GameUtil.fillTransparentRect(g, 0, 0, 4, 4, 5);
        int[] px = new int[1];
        img.getRGB(px, 0, 1, 1, 1, 1, 1);
        assertEquals(0x78, px[0] & 0xFF, 2);
    }

    @Test
    public void t4_sceneAndMapReadersKeepTheLayout() throws Exception {
        Scene s = canvas.scene;
        assertEquals(20, s.width);
        assertEquals(24, s.height);
        assertEquals("mappic_1", s.mapPic);
        // Layers are indexed by row * width + column: (5,4) is free and (6,4), the tile that
        // stopped the player in t2, is not.
        assertEquals(0, s.layerC[4 * 20 + 5]);
        assertTrue(s.layerC[4 * 20 + 6] != 0);
        assertEquals(1, s.rawTiles[0]);
        assertEquals(100, s.decodedTiles[0]);
        assertEquals(2, s.triggers.length);
        assertEquals(10, s.pairs.length);
        assertEquals(10, s.pairs[2]);
        assertSame(ResourceCache.getState("serial"), s.actorAt(3).state);
        assertEquals(2, s.actorAt(3).path.items.size());
        assertNull(s.actorAt(2).path);
        // two layers given: the third stays free
        Scene m = new Scene();
        // The reader takes the width and height first, here 2 and 1, then the two layers that are
        // given; the asserts read the second cell of each layer.
        m.readMap(bytes(0, 0, 0, 2, 0, 0, 0, 1, 2, 5, 6, 7, 8));
        assertEquals(2, m.width);
        assertEquals(1, m.height);
        assertEquals(6, m.layerA[1]);
        assertEquals(8, m.layerB[1]);
        assertEquals(0, m.layerC[1]);
        // one trigger on two tiles with a one-word script; none
        Object[] t = m.readTriggers(bytes(0, 0, 0, 1, 0, 0, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 1, 1, 0, 3, 'e', 'n', 'd'));
        ArrayPair a = (ArrayPair) t[0];
        assertEquals(5, ((short[]) a.left[1])[0]);
        assertEquals(6, ((short[]) a.left[1])[1]);
        assertEquals("end", ((String[]) a.right[0])[0]);
        // A trigger count of zero gives an empty array.
        assertEquals(0, m.readTriggers(bytes(0, 0, 0, 0)).length);
    }

    @Test
    public void t5_collisionWithWallsActorsAndTheMapEdge() {
        Scene s = new Scene();
        byte[] pass = new byte[4 * 3];
        // The pass grid is row-major with width 4, so only cell (2,1) is a wall.
        pass[1 * 4 + 2] = 1;
        Actor a = new Actor(1, "a", 1, 1, (byte) 3, (byte) 0, (byte) 4, (byte) 2, null, "x", new Behavior(null), null,
                (byte) 0, null, (byte) 16);
        Actor b = new Actor(2, "b", 0, 1, (byte) 0, (byte) 0, (byte) 4, (byte) 2, null, "x", new Behavior(null), null,
                (byte) 0, null, (byte) 16);
        a.setup(4, 3, pass);
        b.setup(4, 3, pass);
        s.actors.addElement(a);
        s.actors.addElement(b);
        // blockerAt gives -1 for a free tile, -2 for a wall or a tile outside the 4×3 map, and
        // otherwise the id of the actor standing there, here b's id 2 at (0,1).
        assertEquals(-1, a.blockerAt(s, 1, 0));
        assertEquals(-2, a.blockerAt(s, 2, 1));
        assertEquals(2, a.blockerAt(s, 0, 1));
        assertEquals(-2, b.blockerAt(s, -1, 1));
        assertEquals(-2, a.blockerAt(s, 1, 3));
        assertEquals(-2, a.blockerAt(s, 4, 0));
        // An invisible actor does not block.
        b.visible = false;
        assertEquals(-1, a.blockerAt(s, 0, 1));
        b.visible = true;
        // a blocked actor turns round: from facing left (b in the way) to right, where the wall is
        a.blocked = true;
        // Each blocked update only turns the actor; tileX stays 1 and phase stays 0.
        a.update(s);
        assertEquals(1, a.direction);
        assertEquals(1, a.tileX);
        assertEquals(0, a.phase);
        a.blocked = true;
        a.update(s);
        assertEquals(3, a.direction);
        assertEquals(1, a.tileX);
        // up is free: the step takes the tile at once and walks speed pixels a tick
        a.direction = 2;
        a.blocked = true;
        a.update(s);
        assertEquals(0, a.tileY);
        assertEquals(12, a.phase);
        assertEquals(12, a.y);
    }

    @Test
    public void t6_triggerTilesRunOnlyScriptsThatDoSomething() throws Exception {
        // The lock is lowered again in finally, so the count returns to its old value even when an
        // assert fails.
        gs.lockCount += 100;
        try {
            Scene s = canvas.scene;
            int money = gs.money;
            assertFalse(gs.triggerEvent(5, 5));
            // Script 1 already ran in t3, so its if skips it here and the call reports false.
            assertFalse("script 1 ran once: its if skips it", gs.triggerEvent(4, 8));
            assertEquals(0, queue().items.size());
            Object[] old = s.triggers;
            // One trigger covering tiles (2,2) and (3,2) whose script adds 7 money; the real
            // triggers are put back in finally.
            s.triggers = new Object[]{new ArrayPair(new Object[]{new short[]{2, 2}, new short[]{3, 2}},
                    new Object[]{new String[]{"money", "7"}})};
            try {
                assertTrue(gs.triggerEvent(3, 2));
                assertEquals(money + 7, gs.money);
            } finally {
                s.triggers = old;
            }
        } finally {
            queue().clear();
            gs.lockCount -= 100;
        }
    }

    @Test
    public void t7_encountersCountStepsAndQueueAFightFromTheTable() throws Exception {
        final Scene s = canvas.scene;
        types = 0;
        gs.lockCount += 100;
        try {
            // Each guard below alone keeps a fight from being queued: the grace step, a null
            // rawTiles table, and autoAdvance switched off. With all of them cleared, the last
            // call queues an effect and then a fight.
            GameUtil.fightGrace = 1;
            s.fightSteps = -1;
            gs.updateFight();
            assertEquals("grace step", 0, queue().items.size());
            s.fightSteps = 0;
            gs.updateFight();
            assertEquals(0, queue().items.size());
            short[] table = s.rawTiles;
            s.rawTiles = null;
            gs.updateFight();
            s.rawTiles = table;
            assertEquals("no table, no fight", 0, queue().items.size());
            Field f = GameScreen.class.getDeclaredField("autoAdvance");
            f.setAccessible(true);
            f.setBoolean(gs, false);
            gs.updateFight();
            f.setBoolean(gs, true);
            assertEquals("canfight 0", 0, queue().items.size());
            gs.updateFight();
            assertTrue("a new count", s.fightSteps >= GameUtil.fightStepsMin);
            assertEquals(2, queue().items.size());
            assertEquals("effect", ((String[]) queue().items.elementAt(0))[0]);
            String[] fight = (String[]) queue().items.elementAt(1);
            assertEquals("fight", fight[0]);
            assertEquals("1", fight[3]);
            // The fight command is five fields followed by as many more as fight[4] gives.
            assertEquals(5 + Integer.parseInt(fight[4]), fight.length);
            assertEquals("10", fight[5]);
        } catch (Throwable e) {
            queue().clear();
            throw new AssertionError(e);
        } finally {
            gs.lockCount -= 100;
        }
        // released, the wipe plays and the battle screen starts
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return gs.screenIndex == 3;
            }
        });
        // Bit 4 is animationType 2, the wipe the watcher saw before the battle screen.
        assertTrue((types & 4) != 0);
    }
}
