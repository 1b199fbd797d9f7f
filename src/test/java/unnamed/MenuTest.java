/*
 * Drives the menus, the shop, saving and loading through key presses, with MENU and BACK on the
 * two soft keys. Each test goes back to the title, through a reset command when the game is
 * elsewhere, or starts a new game, so the tests do not rely on order. NavigableMenu is read
 * through a private field to check the page, the path and the item list. Item counts and equip
 * state are read from the ResourceCache statics.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    static final int UP = Game.UP, DOWN = Game.DOWN, LEFT = Game.LEFT, RIGHT = Game.RIGHT, FIRE = Game.FIRE,
            MENU = Game.SOFT_LEFT, BACK = Game.SOFT_RIGHT;
    static ErrorLog canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Game.start();
    }

    private static void keys(int... ks) throws Exception {
        for (int i = 0; i < ks.length; i++)
            Game.press(ks[i]);
    }

    private static void on(final int screen) throws Exception {
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                GameScreen g = canvas.gameScreen;
                // For the map screen, it also waits until no lock, busy flag or wait tick is left,
                // so the next keys reach the player.
                return g.screenIndex == screen && (screen != 4 || g.lockCount == 0 && !g.busy && g.waitTicks == 0);
            }
        });
    }

    private static NavigableMenu menu() throws Exception {
        Field f = GameMenuScreen.class.getDeclaredField("menuController");
        f.setAccessible(true);
        return (NavigableMenu) f.get(canvas.menuScreen);
    }

    private static void toTitle() throws Exception {
        if (canvas.gameScreen.screenIndex != 0) {
            // After the reset, Game.start waits for the title again without booting a second time.
            canvas.gameScreen.queueCommands(new String[]{"reset"}, false);
            Thread.sleep(300);
            Game.start();
        }
    }

    private static void newGame() throws Exception {
        toTitle();
        keys(FIRE);
        on(4);
        // The pause and the second wait let any opening script that starts after the first check
        // run out.
        Thread.sleep(1000);
        on(4);
        // Switches encounters off so the walks in these tests are not cut off by a fight; t7 of
        // MapTest shows canfight 0 keeps a fight from being queued.
        run("canfight 0");
    }

    private static void run(String command) throws Exception {
        // One command split on spaces; the 400 ms is an assumed time for it to run, not a check.
        canvas.gameScreen.queueCommands(new String[][]{command.split(" ")}, false);
        Thread.sleep(400);
    }

    private static int result(String command) throws Exception {
        // -1 marks "no answer yet", so the command must write result, or the wait fails after 10
        // s.
        canvas.gameScreen.result = -1;
        canvas.gameScreen.queueCommands(new String[][]{command.split(" ")}, false);
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return canvas.gameScreen.result != -1;
            }
        });
        return canvas.gameScreen.result;
    }

    private static void enterHut() throws Exception {
        run("scene 1 7 17 0");
        run("stage 4 0");
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                GameScreen g = canvas.gameScreen;
                // Waits until scene 1 is loaded, the dialog shows the hut's text and is idle, and
                // the map is unlocked.
                return canvas.scene.sceneId == 1 && "\u5C0F\u5C4B".equals(g.dialog.text) && g.dialog.isIdle()
                        && g.lockCount == 0 && !g.busy;
            }
        });
    }

    private static Actor player() {
        return canvas.scene.actorAt(0);
    }

    private static Level member(int i) {
        return (Level) canvas.gameScreen.actors.elementAt(i);
    }

    private static Item item(int id) {
        return ResourceCache.getItem(id);
    }

    /**
     * Each step waits for a tile change and for phase 0, so a blocked step fails the wait instead
     * of being skipped.
     */
    private static void walk(int key, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            final int x = player().tileX, y = player().tileY;
            Game.press(key);
            Game.waitFor(new Game.Check() {
                public boolean ok() {
                    return (player().tileX != x || player().tileY != y) && player().phase == 0;
                }
            });
        }
    }

    private static void waitDialog() throws Exception {
        Game.waitFor(new Game.Check() {
            public boolean ok() {
                return canvas.gameScreen.dialog.isIdle();
            }
        });
    }

    @Test
    public void menuKeyOpensEveryPageOverTheMap() throws Exception {
        newGame();
        keys(MENU);
        on(1);
        NavigableMenu m = menu();
        // Two FIREs from page 1 reach page 7, whose path keeps the first party member at position
        // 1.
        assertEquals(1, m.currentPage);
        keys(FIRE, FIRE);
        assertEquals(7, m.currentPage);
        assertSame(member(0), m.getPathItem(1));
        keys(BACK, BACK, DOWN, FIRE, FIRE);
        assertEquals(5, m.currentPage);
        keys(FIRE);
        assertEquals(3, m.currentPage);
        keys(BACK, BACK, BACK, DOWN, FIRE);
        assertEquals(3, m.currentPage);
        keys(BACK, DOWN, FIRE);
        assertEquals(3, m.currentPage);
        assertSame(item(2), m.items.elementAt(0));
        keys(BACK, DOWN, FIRE, DOWN, FIRE);
        HelpScreen help = canvas.commandActor;
        // The help screen replaces the map as the current screen until BACK.
        assertSame(help, ErrorLog.getScreen(canvas));
        assertEquals(0, help.mode);
        keys(BACK);
        assertSame(canvas.gameScreen, ErrorLog.getScreen(canvas));
        keys(DOWN, DOWN, DOWN, FIRE);
        assertEquals(8, m.currentPage);
        // Ends on screen 4 so the map is free for the next test.
        keys(BACK, UP, UP, UP, UP, FIRE);
        on(4);
    }

    @Test
    public void aPendingBackIsTakenInTheSameStep() {
        Vector top = new Vector(), sub = new Vector();
        // Page 1 holds entry "a", which leads to page 2; page 2 holds "b"; slot 0 is null.
        GameUtil.fillItemList(top, new String[]{"a"}, null, new int[]{2});
        GameUtil.fillItemList(sub, new String[]{"b"}, null, null);
        NavigableMenu m = new NavigableMenu(new Vector[]{null, top, sub});
        m.action = 1;
        m.process();
        assertEquals(2, m.currentPage);
        // With one back pending, the same process call returns to page 1 and clears the action.
        m.pendingBacks = 1;
        m.process();
        assertEquals(1, m.currentPage);
        assertEquals(0, m.action);
    }

    @Test
    public void saveFromTheMenuLoadsFromTheTitle() throws Exception {
        try {
            // Removes any earlier save; the exception when no store exists is ignored.
            RecordStore.deleteRecordStore("record");
        } catch (Exception e) {
        }
        toTitle();
        // RIGHT then FIRE on the title loads; with no save, a dialog shows and the title stays.
        keys(RIGHT, FIRE);
        assertEquals("\u65E0\u6548\u5B58\u6863", canvas.gameScreen.dialog.text);
        assertEquals(0, canvas.gameScreen.screenIndex);
        waitDialog();
        keys(LEFT);
        newGame();
        walk(RIGHT, 1);
        canvas.gameScreen.money = 77;
        // Saves with the player on (5,4) and money 77; the later changes to (5,5) and 5 are never
        // saved, so the load must bring back 77 and (5,4).
        keys(MENU, DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE);
        assertEquals("\u5B58\u6863\u5B8C\u6210", canvas.gameScreen.dialog.text);
        on(4);
        walk(DOWN, 1);
        canvas.gameScreen.money = 5;
        // This path ends at the title, which Game.start then waits for.
        keys(MENU, DOWN, DOWN, DOWN, DOWN, FIRE, UP, FIRE);
        Game.start();
        keys(RIGHT, FIRE);
        on(4);
        assertEquals(5, player().tileX);
        assertEquals(4, player().tileY);
        assertEquals(77, canvas.gameScreen.money);
        assertEquals(2, member(0).equipIds[0]);
    }

    @Test
    public void shopkeeperSellsAndBuys() throws Exception {
        newGame();
        walk(RIGHT, 1);
        // Ends on (5,12); LEFT and two FIREs then open the shop.
        walk(DOWN, 8);
        keys(LEFT, FIRE, FIRE);
        on(2);
        assertTrue(ShopScreen.buying);
        assertEquals(8, canvas.shopScreen.items.size());
        keys(FIRE);
        // The first item costs more than the money, so the count stays 0.
        assertEquals("\u91D1\u94B1\u4E0D\u8DB3", canvas.gameScreen.dialog.text);
        assertEquals(0, item(1).count);
        waitDialog();
        canvas.gameScreen.money = 45;
        // Buying item 2 costs 40: 45 goes down to 5 and the count goes from 1 to 2.
        keys(DOWN, FIRE);
        assertEquals(5, canvas.gameScreen.money);
        assertEquals(2, item(2).count);
        keys(BACK);
        on(4);
        keys(FIRE, FIRE, RIGHT, FIRE);
        on(2);
        assertFalse(ShopScreen.buying);
        assertEquals(1, canvas.shopScreen.items.size());
        // Selling one item 2 brings 20: 5 goes up to 25.
        keys(FIRE);
        assertEquals(25, canvas.gameScreen.money);
        assertEquals(1, item(2).count);
        waitDialog();
        // A second sell leaves both the money and the count unchanged.
        keys(FIRE);
        assertEquals(25, canvas.gameScreen.money);
        assertEquals(1, item(2).count);
        waitDialog();
        keys(BACK);
        on(4);
    }

    @Test
    public void equippingFollowsJobOwnedCountAndBonuses() throws Exception {
        newGame();
        run("aplayer 2");
        ResourceCache.addItem(2, 1);
        ResourceCache.addItem(3, 1);
        ResourceCache.addItem(9, 1);
        Level a = member(0), b = member(1);
        keys(MENU, DOWN, FIRE, FIRE, DOWN, DOWN, DOWN, DOWN, FIRE);
        NavigableMenu m = menu();
        assertEquals(1, m.items.size());
        keys(BACK, UP, UP, UP, FIRE);
        assertEquals(2, m.items.size());
        keys(DOWN, FIRE);
        assertEquals(5, m.currentPage);
        assertEquals(3, a.equipIds[1]);
        // getStat(…, 3) reads the equipment bonus: item 3 in slot 1 gives 3 to stat 7 and item 2
        // in slot 0 gives 4 to stat 6. Taking item 2 off brings both the bonus and usedCount back
        // to 0.
        assertEquals(3, a.getStat(7, 3));
        assertEquals(1, item(3).usedCount);
        keys(UP, FIRE);
        assertEquals(2, m.items.size());
        keys(DOWN, FIRE);
        assertEquals(2, a.equipIds[0]);
        assertEquals(1, item(2).usedCount);
        assertEquals(4, a.getStat(6, 3));
        keys(FIRE, FIRE);
        assertEquals(0, a.equipIds[0]);
        assertEquals(0, item(2).usedCount);
        assertEquals(0, a.getStat(6, 3));
        keys(BACK, DOWN, FIRE, DOWN, FIRE);
        assertSame(b, m.getPathItem(2));
        // The second member is offered one item for this slot, not two.
        assertEquals(1, m.items.size());
        keys(BACK, DOWN, DOWN, DOWN, FIRE, DOWN, FIRE);
        assertEquals(9, b.equipIds[4]);
        assertEquals(3, b.getStat(8, 3));
    }

    @Test
    public void itemUseOnOneAndOnAll() throws Exception {
        newGame();
        run("aplayer 2");
        ResourceCache.addItem(1, 1);
        ResourceCache.addItem(10, 1);
        Level a = member(0), b = member(1);
        // Sets stat 3 of both members to 5 before the items are used.
        a.setStat(3, 0, 5, true);
        b.setStat(3, 0, 5, true);
        keys(MENU, DOWN, DOWN, FIRE, FIRE);
        NavigableMenu m = menu();
        assertEquals(2, m.items.size());
        keys(DOWN, FIRE);
        // Item 1 on the second member raises stat 3 from 5 to 25; item 10 then acts on both, a 5 →
        // 20 and b 25 → 30.
        assertEquals(5, a.getStat(3, 0));
        assertEquals(25, b.getStat(3, 0));
        assertEquals(0, item(1).count);
        assertEquals(3, m.currentPage);
        assertSame(item(10), m.items.elementAt(0));
        keys(FIRE);
        assertEquals(1, m.items.size());
        keys(FIRE);
        assertEquals(20, a.getStat(3, 0));
        assertEquals(30, b.getStat(3, 0));
        assertEquals(0, item(10).count);
        assertEquals(0, m.items.size());
        // the empty page still draws its panel over the map
        Image page = Image.createImage(240, 320);
        canvas.menuScreen.paint(page.getGraphics());
        int[] rgb = new int[1];
        // The pixel at (120,160), the middle of the screen, must be border colour 1.
        page.getRGB(rgb, 0, 240, 120, 160, 1, 1);
        assertEquals(GameUtil.menuBorderColors[1], rgb[0] & 0xFFFFFF);
    }

    @Test
    public void saveAndLoadRoundTrip() throws Exception {
        newGame();
        run("aplayer 2");
        ResourceCache.addItem(1, 3);
        ResourceCache.addItem(3, 1);
        member(0).equip(item(3), true);
        member(1).setStat(3, 0, 7, true);
        canvas.gameScreen.money = 123;
        // Event 1 must come back with the load, as the hasEvent asserts after the fresh new game
        // show.
        ResourceCache.getScript(1);
        enterHut();
        assertEquals(1, result("save 2"));
        // a slot the store doesn't hold fails the write, and the save says so
        assertEquals(0, result("save 6"));
        newGame();
        assertFalse(ResourceCache.hasEvent(1));
        assertEquals(1, result("load 2"));
        on(4);
        assertEquals(1, canvas.scene.sceneId);
        assertEquals(7, player().tileX);
        assertEquals(17, player().tileY);
        assertEquals(123, canvas.gameScreen.money);
        assertEquals(3, item(1).count);
        assertEquals(2, canvas.gameScreen.actors.size());
        assertEquals(3, member(0).equipIds[1]);
        assertEquals(3, member(0).getStat(7, 3));
        assertEquals(1, item(3).usedCount);
        assertEquals(7, member(1).getStat(3, 0));
        assertTrue(ResourceCache.hasEvent(1));
    }

    @Test
    public void saveIsRefusedWhereTheSceneForbidsIt() throws Exception {
        newGame();
        // On tile (10,10) the save and the load of slot 4 must both answer 0.
        player().tileX = 10;
        player().tileY = 10;
        assertEquals(0, result("save"));
        assertEquals(0, result("load 4"));
        enterHut();
        // The key path used for saving in saveFromTheMenuLoadsFromTheTitle; here it is refused and
        // the menu (screen 1) stays open.
        keys(MENU, DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE);
        assertEquals("\u6B64\u5904\u4E0D\u884C", canvas.gameScreen.dialog.text);
        assertEquals(1, canvas.gameScreen.screenIndex);
    }
}
