/*
 * Checks what a single Game.start() leaves behind: the title on screen index 0 and how its menu
 * row steps, values that data loading puts into GameUtil's static tables, ResourceCache entries by
 * key, and the mapping from raw keys to game actions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    static ErrorLog canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Game.start();
    }

    /**
     * Reads MainScreen's private menu from the title screen so the test can watch its cursor.
     */
    static Menu titleMenu() throws Exception {
        Field f = MainScreen.class.getDeclaredField("menu");
        f.setAccessible(true);
        return (Menu) f.get(canvas.titleScreen);
    }

    /**
     * RIGHT then two LEFTs lands on row - 1, which is asserted to be 6, and one RIGHT returns to
     * row. Starting from row 0, that is a wrap from 0 to 6 and back.
     */
    @Test
    public void startReachesTitleWhoseRowStepsWithLeftAndRight() throws Exception {
        assertEquals(0, canvas.gameScreen.screenIndex);
        Menu menu = titleMenu();
        int row = menu.cursor;
        Game.press(Game.RIGHT);
        assertEquals(row + 1, menu.cursor);
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        assertEquals(6, menu.cursor);
        Game.press(Game.RIGHT);
        assertEquals(row, menu.cursor);
    }

    @Test
    public void setPrmFieldsLandWhereLoadDataPutsThem() {
        assertEquals(8, GameUtil.hpMpGains[1][0]);
        assertEquals(3, GameUtil.hpMpGains[3][1]);
        assertEquals("\u6B66\u5668", GameUtil.equipmentSlotNames[0]);
        assertEquals("4*2*2", GameUtil.versionString);
        assertEquals(0x203060, GameUtil.menuBorderColors[1]);
        assertEquals(4, GameUtil.loadingFrames);
        assertEquals(2, GameUtil.statGains[11]);
        assertEquals(16, GameUtil.gridWidth);
        assertEquals(1, GameUtil.levelRewards.size());
        assertEquals("\u9003\u8DD1\u5931\u8D25", GameUtil.menuLabels[12]);
        assertEquals(5, GameUtil.equipSlotCount);
        assertTrue(GameUtil.smsEnabled);
        assertEquals(-1, GameUtil.commandX);
        assertEquals(2, GameUtil.markerOffsetX);
    }

    @Test
    public void resourceKeyMapsToItsPath() {
        // loadSingle keeps a whole image under its key, and loadStrip cuts one into the given
        // number of frames, 16 pixels wide here. system_99 still gets an entry, with a null image,
        // and system_11 is found without being loaded in this test.
        ResourceCache.loadSingle("system_4_1");
        assertEquals(48, ResourceCache.getFont("system_4_1").image.getWidth());
        ResourceCache.loadStrip("mappic_1", 4);
        assertEquals(16, ResourceCache.getFont("mappic_1").getFrameWidth());
        ResourceCache.loadSingle("system_99");
        assertNull(ResourceCache.getFont("system_99").image);
        assertNotNull(ResourceCache.getFont("system_11"));
    }

    @Test
    public void rawKeysMapToGameActions() {
        BaseCanvas screen = canvas.titleScreen;
        assertEquals(1, screen.mapKey(Game.UP));
        assertEquals(6, screen.mapKey(Game.DOWN));
        assertEquals(2, screen.mapKey(Game.LEFT));
        assertEquals(5, screen.mapKey(Game.RIGHT));
        assertEquals(8, screen.mapKey(Game.FIRE));
        assertEquals(-6, screen.mapKey(Game.SOFT_LEFT));
        assertEquals(-7, screen.mapKey(Game.SOFT_RIGHT));
        assertEquals(0, screen.mapKey('0'));
    }
}
