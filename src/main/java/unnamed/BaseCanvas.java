/*
 * Base screen with empty lifecycle hooks and drawing hooks that return false. ErrorLog.setScreen
 * sets canvas, calls leave on the screen being replaced and then init on the new one. After that
 * ErrorLog forwards paint, update and key events to the current screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Base of every screen: the lifecycle, key and menu hooks that ErrorLog, GameScreen and Menu call.
public class BaseCanvas {
    public ErrorLog canvas;

    public void init() {
    }

    public void update() {
    }

    public void paint(Graphics g) {
    }

    public void handleKey(int rawKey) {
    }

    public void handleKeyRelease(int rawKey) {
    }

    public void leave() {
    }

    /**
     * Soft keys -6 and -7 come back unchanged. Other codes become a Canvas game action, and any
     * code for which getGameAction throws gives 0.
     */
    public final int mapKey(int rawKey) {
        if (rawKey == -6 || rawKey == -7)
            return rawKey;
        try {
            return canvas.getGameAction(rawKey);
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean drawItems(Graphics g, Vector items) {
        return false;
    }

    public boolean keepBackground(Graphics g) {
        return false;
    }

    public boolean drawHeader(Graphics g, String title) {
        return false;
    }

    public boolean drawItemRow(Graphics g, int index, Object item, int x, int y) {
        return false;
    }
}
