/*
 * Lets the player trade goods for money on top of the drawn map. init resets the list position
 * and, when selling, rebuilds the list. handleKey moves a cursor that wraps at both ends and keeps
 * an eight-row window around it, and trade changes money and item counts through ResourceCache.
 * init raises the game screen's lockCount and leave lowers it, so the two calls must come in pairs
 * or the count stays off.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The shop (screen 2). "shop 0 ids..." fills items with goods to buy at their price; "shop 1"
// lists the items the party owns, which sell for half their price. The script waits while the
// shop is open; the right soft key goes back to the map.
public final class ShopScreen extends BaseCanvas {
    /**
     * Read by init, trade and paint to choose between the buy and the sell behaviour.
     */
    public static boolean buying;
    public Vector items = new Vector();
    // every category that can be sold: usable items, equipment and the rest, not magic
    private static final short[] sellCategories = {0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 30, 31};
    /**
     * Rows visible at once; top is the first shown, and handleKey keeps cursor within top through
     * top + ROWS - 1.
     */
    private static final int ROWS = 8;
    private int cursor;
    private int top;

    public final void init() {
        cursor = 0;
        top = 0;
        // Only selling rebuilds items here, from sellCategories; a buy list stays as the shop
        // command filled it.
        if (!buying)
            ResourceCache.fillFleeItems(sellCategories, items, 0);
        canvas.gameScreen.lockCount++;
    }

    public final void leave() {
        canvas.gameScreen.lockCount--;
    }

    public final void handleKey(int rawKey) {
        // Keys do nothing while a message is showing, such as the notice trade raises.
        if (!canvas.gameScreen.dialog.isIdle())
            return;
        int key = mapKey(rawKey);
        if (key == -7) {
            canvas.gameScreen.changeState(4, 0);
            return;
        }
        // With an empty list only the way back is left, and elementAt is never reached.
        if (items.size() == 0)
            return;
        // Up and down wrap: with 5 items, up from 0 goes to 4 and down from 4 goes to 0.
        if (key == 1 && --cursor < 0)
            cursor = items.size() - 1;
        if (key == 6 && ++cursor >= items.size())
            cursor = 0;
        // FIRE (8) and the left soft key (-6) both trade the selected item, one unit per press.
        if (key == 8 || key == -6)
            trade((Item) items.elementAt(cursor));
        // Scrolls the window to the cursor: with ROWS 8 and the cursor moved to 9 from top 0, top
        // becomes 2, showing rows 2 to 9.
        if (cursor < top)
            top = cursor;
        if (cursor >= top + ROWS)
            top = cursor - ROWS + 1;
    }

    private void trade(Item item) {
        GameScreen game = canvas.gameScreen;
        if (buying) {
            // ys[0] is the price; without enough money nothing changes.
            if (game.money < item.ys[0]) {
                game.say(-1, "\u91d1\u94b1\u4e0d\u8db3", null, true);
                return;
            }
            game.money -= item.ys[0];
            ResourceCache.addItem(item.id, 1);
            return;
        }
        // Equipped pieces stay with their wearer.
        if (item.count - item.usedCount <= 0) {
            game.say(-1, "\u88c5\u5907\u4e2d", null, true);
            return;
        }
        // Selling pays half the price by integer division: a price of 15 pays 7.
        game.money += item.ys[0] / 2;
        ResourceCache.addItem(item.id, -1);
        // When the last copy is gone the row leaves the list: the cursor steps back if it was on
        // the last row, and top steps back so the window doesn't run past the end (10 items from
        // top 2 drop to 9, so top becomes 1 and rows 1 to 8 show).
        if (item.count <= 0) {
            items.removeElementAt(cursor);
            if (cursor >= items.size() && cursor > 0)
                cursor--;
            if (top > 0 && top + ROWS > items.size())
                top--;
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // The map with its actors is drawn first, as the backdrop under the shop frames.
        canvas.scene.paint(g);
        g.setClip(0, 0, 240, 320);
        GameUtil.drawFramedRect(g, 0, 0, 240, 26, GameUtil.menuBorderColors);
        g.setColor(GameUtil.textColor);
        GameUtil.drawText(g, buying ? "\u8d2d\u4e70" : "\u51fa\u552e", 8, 5);
        String money = "\u91d1\u94b1 " + canvas.gameScreen.money;
        GameUtil.drawText(g, money, 232 - GameUtil.textWidth(money), 5);
        // Frame height fits ROWS rows of 20 pixels plus padding: 8 * 20 + 10 = 170.
        GameUtil.drawFramedRect(g, 10, 40, 220, 20 * ROWS + 10, GameUtil.menuBorderColors);
        for (int i = top; i < items.size() && i < top + ROWS; i++) {
            Item item = (Item) items.elementAt(i);
            int y = 45 + 20 * (i - top);
            g.setColor(i == cursor ? GameUtil.highlightColor : GameUtil.textColor);
            if (i == cursor)
                GameUtil.drawText(g, ">", 16, y);
            GameUtil.drawText(g, item.title, 28, y);
            // Sell rows show the half price and the sellable count, the same numbers trade pays
            // and checks.
            String price = String.valueOf(buying ? item.ys[0] : item.ys[0] / 2);
            GameUtil.drawText(g, price, 222 - GameUtil.textWidth(price), y);
            if (!buying) {
                String count = "x" + (item.count - item.usedCount);
                GameUtil.drawText(g, count, 160 - GameUtil.textWidth(count), y);
            }
        }
        if (GameScreen.tokenImage != null)
            g.drawImage(GameScreen.tokenImage, 0, 320 - GameScreen.tokenImage.getHeight(), 20);
        if (GameScreen.cancelImage != null)
            g.drawImage(GameScreen.cancelImage, 240 - GameScreen.cancelImage.getWidth(),
                    320 - GameScreen.cancelImage.getHeight(), 20);
    }
}
