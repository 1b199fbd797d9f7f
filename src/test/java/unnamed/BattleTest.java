/*
 * Drives the running game with key presses and waits to check battles end to end: random
 * encounters, command menus and target lists, damage and healing, turn order, rewards and
 * level-ups. One game is started for the whole class, so each test works on the state the last one
 * left; onMap brings it back to an idle map first. Private BattleScreen fields are read by
 * reflection through get, and fight opens a battle by queueing a script command. The last test
 * calls Level and GameScreen methods directly, with no screen in between.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest {
    static ErrorLog canvas;
    static GameScreen gs;
    static BattleScreen bs;

    @BeforeClass
    public static void start() throws Exception {
        // The static fields are shared by all tests and never reset between them.
        canvas = Game.start();
    }

    // Every test starts on the map of a game with member 1 at level 1 and full health.
    @Before
    public void onMap() throws Exception {
        // A previous test may end on the title (screen 0), which FIRE leaves, or on the map
        // (screen 4).
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return canvas.gameScreen.screenIndex == 0 || canvas.gameScreen.screenIndex == 4;
            }
        });
        gs = canvas.gameScreen;
        bs = canvas.battleScreen;
        if (gs.screenIndex == 0)
            Game.press(Game.FIRE);
        // Waits until nothing holds the map: no locks, no open dialog and no queued script
        // commands, so later key presses reach the player.
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return gs.screenIndex == 4 && gs.lockCount == 0 && !gs.dialog.visible
                        && ((RoundRobinQueue) get(gs, "commandQueue")).items.size() == 0;
            }
        });
        Level m = member(0);
        m.setStat(0, 0, 1, true);
        m.setStat(1, 0, 0, true);
        gs.resetActor(m);
    }

    // Walking on grass in scene 0 meets slimes on battle map 1; the status panel lies under the field.
    @Test
    public void encounterOnGrassOpensTheBattleWithMapUnitsPanelAndCommands() throws Exception {
        // Steps down, down, up, up for at most 80 presses, staying on the grass until an encounter
        // takes the game off the map.
        for (int i = 0; i < 80 && gs.screenIndex == 4; i++)
            Game.press(i % 4 < 2 ? Game.DOWN : Game.UP);
        assertTrue(turn());
        // The battle field is 15 by 20 tiles.
        assertEquals(15 * 20, bs.tiles.length);
        Level m = unit(0);
        assertEquals(190, m.x);
        assertNotNull(ResourceCache.getFont(m.name).image);
        for (int i = 1; i < ((RoundRobinQueue) get(bs, "units")).items.size(); i++) {
            assertEquals(10, unit(i).id);
            assertTrue(unit(i).enemy && unit(i).x >= 36);
            assertNotNull(ResourceCache.getFont(unit(i).name).image);
        }
        int[] rgb = new int[2];
        // Samples backgrounds[0] at (120, 100), on the field, and at (120, 240), on the panel
        // below it.
        canvas.scene.backgrounds[0].getRGB(rgb, 0, 1, 120, 100, 1, 1);
        canvas.scene.backgrounds[0].getRGB(rgb, 1, 1, 120, 240, 1, 1);
        assertEquals(0x40A040, rgb[0] & 0xFFFFFF);
        assertEquals(0x203060, rgb[1] & 0xFFFFFF);
        assertEquals(230, ((Integer) get(bs, "bottomY")).intValue());
        // A member's turn opens on page 1, which holds the four commands.
        assertEquals(1, menu().currentPage);
        assertEquals(4, menu().items.size());
        end();
    }

    // Magic leaves out skills above the MP left, the right soft key goes back, attack and herb act.
    @Test
    public void membersChooseCommandsAndTargetsWhileEnemiesAct() throws Exception {
        // One member against two slimes (enemy 10); in the fights of these tests, the fourth
        // number counts the enemy ids that follow it.
        fight("0 0 1 2 10 10");
        assertTrue(turn());
        Level m = unit(0), s1 = unit(1), s2 = unit(2);
        // Stat 5 is MP; with 3 left, only skill 5 fits on the magic page (2).
        m.setStat(5, 0, 3, true);
        keys(Game.DOWN, Game.FIRE);
        assertEquals(2, menu().currentPage);
        assertEquals(1, menu().items.size());
        assertEquals(5, ((Item) menu().items.elementAt(0)).id);
        keys(Game.SOFT_RIGHT);
        assertEquals(1, menu().currentPage);
        // From the command page, UP and FIRE choose attack, and page 4 lists the two slimes as
        // targets.
        keys(Game.UP, Game.FIRE);
        assertEquals(4, menu().currentPage);
        assertEquals(2, menu().items.size());
        keys(Game.DOWN, Game.FIRE);
        // DOWN and FIRE hit the second slime, which falls; the first slime answers with action
        // type 1, leaving HP (stat 3) below the maximum (stat 2, part 3).
        assertTrue(turn());
        assertTrue(s2.defeated);
        assertFalse(s1.defeated);
        assertEquals(1, s1.actionType);
        assertTrue(m.getStat(3, 0) < m.getStat(2, 3));
        ResourceCache.addItem(1, 1);
        int herbs = ResourceCache.getItem(1).count;
        m.setStat(3, 0, 10, true);
        // DOWN twice reaches the item page (3), with the herb (item 1) first; FIRE twice uses it
        // on the member.
        keys(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(3, menu().currentPage);
        assertEquals(1, ((Item) menu().items.elementAt(0)).id);
        keys(Game.FIRE, Game.FIRE);
        assertEquals(herbs - 1, ResourceCache.getItem(1).count);
        assertTrue(turn());
        // HP 10 plus the herb, less any slime hit this round, must land between 24 and 30.
        assertTrue(m.getStat(3, 0) >= 24 && m.getStat(3, 0) <= 30);
        end();
    }

    @Test
    public void victoryRewardsAndLevelsUpFleeingEndsAndALossResetsToTheTitle() throws Exception {
        Level m = member(0);
        int money = gs.money, herbs = ResourceCache.getItem(1).count, maxHp = m.getStat(2, 3), attack = m.getStat(6, 0);
        fight("0 0 1 1 10");
        // Item 1 paired with 100; the victory below must yield exactly one herb.
        unit(1).drops = new short[]{1, 100};
        finish();
        assertEquals(1, gs.result);
        // One slime pays 12 gold and enough experience for level 2 with 3 left over; the new level
        // adds 8 to maximum HP, refills HP and adds 2 attack.
        assertEquals(money + 12, gs.money);
        assertEquals(herbs + 1, ResourceCache.getItem(1).count);
        assertEquals(2, m.getStat(0, 0));
        assertEquals(3, m.getStat(1, 0));
        assertEquals(maxHp + 8, m.getStat(2, 3));
        assertEquals(maxHp + 8, m.getStat(3, 0));
        assertEquals(attack + 2, m.getStat(6, 0));
        int flee = GameUtil.escapeChance;
        // Raised to 99 so the flee this test expects goes through; the finally block puts it back
        // for the other tests.
        GameUtil.escapeChance = 99;
        try {
            fight("1 0 1 1 10");
            assertTrue(turn());
            keys(Game.UP, Game.FIRE);
            finish();
        } finally {
            GameUtil.escapeChance = flee;
        }
        // A flight gives result 0 and changes neither money nor experience.
        assertEquals(0, gs.result);
        assertEquals(money + 12, gs.money);
        assertEquals(3, m.getStat(1, 0));
        // This fight against enemy 11 must end in a loss, after which the game goes back to the
        // title, screen 0.
        fight("0 1 1 1 11");
        finish();
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return canvas.gameScreen.screenIndex == 0;
            }
        });
    }

    @Test
    public void damageAndHealingFollowTheStatsAndCosts() {
        // Units built directly: members with id 2, a slime (10) and the boss (11), given turn
        // order 0 to 3 by queue index.
        Level a = new Level(2, false), b = new Level(2, false), s = new Level(10, true), boss = new Level(11, true);
        RoundRobinQueue q = new RoundRobinQueue(new Object[]{a, b, s, boss});
        for (int i = 0; i < 4; i++)
            ((Level) q.itemAt(i)).turnOrder = i;
        // Attack (kind 1) by a on queue index 2, the slime: its 10 HP drop by 5 or 6.
        act(a, 1, q, 2, false, 0);
        int damage = 10 - s.getStat(3, 0);
        assertTrue(damage == 5 || damage == 6);
        // advance steps the hit through action type 7 and then 4, which carries the damage;
        // flashType 0 marks damage, 1 healing.
        s.advance();
        assertEquals(7, s.actionType);
        s.advance();
        assertEquals(4, s.actionType);
        assertEquals(damage, s.actionValue);
        assertEquals(0, s.flashType);
        act(a, 1, q, 3, false, 0);
        assertEquals(899, boss.getStat(3, 0));
        // Magic (kind 2) with skill 4 costs 4 MP, leaving 16, and drops the slime to 0 HP and
        // defeated.
        act(a, 2, q, 2, false, 4);
        assertEquals(16, a.getStat(5, 0));
        assertTrue(s.defeated);
        assertEquals(0, s.getStat(3, 0));
        b.setStat(3, 0, 1, true);
        // Skill 5 costs 3 MP and heals b from 1 to 25, so the shown value is 24.
        act(a, 2, q, 1, false, 5);
        assertEquals(13, a.getStat(5, 0));
        assertEquals(25, b.getStat(3, 0));
        b.advance();
        assertEquals(4, b.actionType);
        assertEquals(24, b.actionValue);
        assertEquals(1, b.flashType);
        ResourceCache.addItem(1, 2);
        int herbs = ResourceCache.getItem(1).count;
        // An item (kind 3) on b: the herb lifts HP from 25 to the cap of 30 and uses one herb.
        act(a, 3, q, 1, false, 1);
        assertEquals(30, b.getStat(3, 0));
        assertEquals(herbs - 1, ResourceCache.getItem(1).count);
        b.setStat(3, 0, 0, true);
        b.defeated = true;
        // A herb used on a defeated member leaves it defeated; item 6, passed with defeated true,
        // revives it at 15 HP.
        act(a, 3, q, 1, false, 1);
        assertTrue(b.defeated);
        ResourceCache.addItem(6, 1);
        act(a, 3, q, 1, true, 6);
        assertFalse(b.defeated);
        assertEquals(15, b.getStat(3, 0));
        act(a, 3, q, -1, false, 6); // a revive passes over the living
        assertEquals(15, b.getStat(3, 0));
    }

    @Test
    public void targetsFollowTheItemCategory() throws Exception {
        // A second member joins for this test and is removed again in the finally block.
        gs.actors.addElement(new Level(2, false));
        Item herb = ResourceCache.getItem(1);
        try {
            ResourceCache.addItem(1, 2);
            ResourceCache.addItem(6, 1);
            fight("0 0 1 2 10 10");
            Level m1 = unit(0), m2 = unit(1);
            m2.setStat(3, 0, 0, true);
            m2.defeated = true;
            assertTrue(turn());
            keys(Game.DOWN, Game.DOWN, Game.FIRE);
            // The item page lists the herb and item 6; the herb offers only the living m1, and
            // item 6, chosen after the right soft key, offers only the defeated m2, highlighted.
            assertEquals(2, menu().items.size());
            assertEquals(6, ((Item) menu().items.elementAt(1)).id);
            keys(Game.FIRE);
            assertEquals(1, menu().items.size());
            assertSame(m1, menu().items.elementAt(0));
            keys(Game.SOFT_RIGHT, Game.DOWN, Game.FIRE);
            assertEquals(1, menu().items.size());
            assertSame(m2, menu().items.elementAt(0));
            assertTrue(m2.highlighted);
            keys(Game.FIRE);
            assertTrue(turn());
            assertSame(m2, get(bs, "activeUnit"));
            assertEquals(15, m2.getStat(3, 0));
            // With kind 1 the herb reaches both members at once: m1 goes from 5 to 25 and m2 from
            // 15 to the cap of 30.
            herb.kind = 1; // a usable item for all members
            m1.setStat(3, 0, 5, true);
            keys(Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE);
            assertTrue(m1.highlighted && m2.highlighted);
            keys(Game.FIRE);
            // The healing plays out over frames, so the test waits for m1's HP to rise before
            // checking.
            Game.waitFor(new Game.Check() {
                public boolean ok() {
                    return unit(0).getStat(3, 0) > 5;
                }
            });
            assertEquals(25, m1.getStat(3, 0));
            assertEquals(30, m2.getStat(3, 0));
            end();
        } finally {
            herb.kind = 0;
            gs.actors.removeElementAt(1);
        }
    }

    @Test
    public void turnsSkipDefeatedRemovedAndSleepingUnitsAndEnemiesCycleTheirSkills() throws Exception {
        gs.actors.addElement(new Level(2, false));
        try {
            // Two members against the boss (11) and two slimes; unit order is members first, then
            // enemies in fight order.
            fight("0 0 1 3 11 10 10");
            Level m1 = unit(0), m2 = unit(1), boss = unit(2), s1 = unit(3), s2 = unit(4);
            boss.setStat(6, 0, 0, true);
            boss.skills = new short[]{0, 5};
            assertTrue(turn());
            m2.stats[11] = -2; // asleep for this round and the next
            s1.removed = true;
            s2.defeated = true;
            keys(Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE, Game.FIRE);
            assertTrue(turn());
            // The sleeping m2 is skipped, so m1 chooses again; the removed and the defeated slime
            // never act, and the sleep counter rises from -2 to -1.
            assertSame(m1, get(bs, "activeUnit"));
            assertEquals(1, boss.actionType);
            assertEquals(-1, m2.stats[11]);
            assertEquals(0, s1.actionType + s2.actionType);
            keys(Game.FIRE, Game.FIRE);
            assertTrue(turn());
            assertSame(m1, get(bs, "activeUnit"));
            assertEquals(0, boss.skillIndex);
            // The boss has moved on through its skills list back to index 0, and its MP reads 96.
            assertEquals(96, boss.getStat(5, 0));
            assertEquals(0, m2.stats[11]);
            keys(Game.FIRE, Game.FIRE);
            assertTrue(turn());
            // With the counter at 0, m2 is awake and gets its turn.
            assertSame(m2, get(bs, "activeUnit"));
            end();
        } finally {
            gs.actors.removeElementAt(1);
        }
    }

    @Test
    public void rewardsSkipFledEnemiesAndFollowTheLevelGapAndLevelUpsGrowByGroup() throws Exception {
        Level m = member(0);
        m.setStat(0, 0, 7, true); // more than 5 levels above the slimes: 1 experience
        m.stats[51] = 1; // doubles the gold
        int money = gs.money, flee = GameUtil.enemyFleeChance;
        // At 100, enemies flee; 24 is one slime's 12 gold doubled, so the two that fled paid
        // nothing.
        GameUtil.enemyFleeChance = 100;
        try {
            fight("1 0 1 3 10 10 10");
            finish();
        } finally {
            GameUtil.enemyFleeChance = flee;
            m.stats[51] = 0;
        }
        assertEquals(money + 24, gs.money);
        assertEquals(7, m.getStat(0, 0));
        assertEquals(1, m.getStat(1, 0));
        m.setStat(0, 0, 2, true);
        m.setStat(1, 0, 95, true);
        int hp = m.getStat(2, 3), mp = m.getStat(4, 3), attack = m.getStat(6, 0), herbs = ResourceCache.getItem(1).count;
        // Level 2 with 95 experience is 6 past the next level: stepActor raises it to level 3 with
        // 6 left, adds 8 maximum HP, 2 maximum MP, 2 attack and a herb.
        assertEquals(-6, GameUtil.remainingCost(m));
        assertTrue(gs.stepActor(m, -6));
        assertEquals(3, m.getStat(0, 0));
        assertEquals(6, m.getStat(1, 0));
        assertEquals(hp + 8, m.getStat(2, 3));
        assertEquals(mp + 2, m.getStat(4, 3));
        assertEquals(attack + 2, m.getStat(6, 0));
        assertEquals(herbs + 1, ResourceCache.getItem(1).count);
        Level m2 = new Level(2, false);
        // A new member also levels, to 36 maximum HP, 24 maximum MP and 6 in stat 7, without a
        // herb.
        assertTrue(gs.stepActor(m2, 0));
        assertEquals(36, m2.getStat(2, 3));
        assertEquals(24, m2.getStat(4, 3));
        assertEquals(6, m2.getStat(7, 0));
        assertEquals(herbs + 1, ResourceCache.getItem(1).count);
        m.setStat(0, 0, 50, true);
        // At level 50, stepActor refuses and the level stays.
        assertFalse(gs.stepActor(m, 0));
        assertEquals(50, m.getStat(0, 0));
    }

    private static Object get(Object o, String name) {
        try {
            // getDeclaredField looks only at o's own class, not its superclasses; any failure
            // turns into a RuntimeException.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Level member(int i) {
        return (Level) gs.actors.elementAt(i);
    }

    private static Level unit(int i) {
        return (Level) ((RoundRobinQueue) get(bs, "units")).itemAt(i);
    }

    private static NavigableMenu menu() {
        return (NavigableMenu) get(bs, "menu");
    }

    private static void fight(String ids) throws Exception {
        // The command is split on spaces into tokens; the wait ends once the battle screen (3) is
        // shown.
        gs.queueCommands(("fight " + ids).split(" "), false);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return gs.screenIndex == 3;
            }
        });
    }

    // Waits until a member may choose (true) or the battle has ended (false).
    private static boolean turn() throws Exception {
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                // Also ends when the battle leaves screen 3, so a finished fight doesn't hang the
                // wait.
                return get(bs, "activeUnit") != null || gs.screenIndex != 3;
            }
        });
        return gs.screenIndex == 3;
    }

    private static void keys(int... ks) throws Exception {
        for (int i = 0; i < ks.length; i++)
            Game.press(ks[i]);
    }

    // Attacks if a member is choosing, then ends the battle: enemies that fled give no rewards.
    private static void end() throws Exception {
        if (get(bs, "activeUnit") != null)
            keys(Game.FIRE, Game.FIRE);
        for (int i = 0; i < ((RoundRobinQueue) get(bs, "units")).items.size(); i++)
            unit(i).removed |= unit(i).enemy;
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return gs.screenIndex == 4;
            }
        });
    }

    // Attacks the first enemy on every turn until the battle and its messages are over.
    private static void finish() throws Exception {
        // Either FIRE FIRE on a member's turn or a 100 ms wait; after 300 passes it returns even
        // if the battle goes on.
        for (int i = 0; i < 300 && canvas.gameScreen.screenIndex == 3; i++) {
            if (get(bs, "activeUnit") != null && !gs.dialog.visible)
                keys(Game.FIRE, Game.FIRE);
            else
                Thread.sleep(100);
        }
    }

    // Runs one action of u to its end, as BattleScreen steps it.
    private static void act(Level u, int kind, RoundRobinQueue q, int target, boolean defeated, int id) {
        // Starts the action, then calls advance and the check for its kind until the check reports
        // the action done: attack checks the target alone, magic and items check it with the Item
        // looked up by id.
        u.performAction(kind, q, target, defeated, id);
        Item item = ResourceCache.getItem(id);
        u.advance();
        while (!(kind == 1 ? u.checkAction(target) : kind == 2 ? u.checkAction(target, item) : u.checkTarget(target, item)))
            ;
    }
}
