package unnamed;

import Engine.Midlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Screen 4, the map: its tile layers, the actors walking on them and the camera.
public final class Scene extends BaseCanvas {
    public Vector actors = new Vector();
    public Vector effects;
    public Object[] triggers;
    public Object[] labels;
    // Three width*height layers, row-major: A ground, B drawn over A, C passability (0 free).
    public byte[] layerA;
    public byte[] layerB;
    public byte[] layerC;
    public int width;
    public int height;
    public int sceneId;
    public String mapPic;
    public short[] rawTiles;
    public byte[] decodedTiles;
    public boolean cursorOn;
    public short[] pairs;
    public Actor playerActor;
    public boolean scrolling;
    public int scrollX;
    public int scrollY;
    public int scrollSpeed;
    // screen position of tile (0,0)
    public int originX;
    public int originY;
    // backgrounds[0] holds the visible tiles, one tile beyond each screen edge: screen pixel p is
    // image pixel p + gridWidth. layers[0] draws into it.
    public Image[] backgrounds;
    public Graphics[] layers;
    public int currentLayer;
    public boolean dirty;
    public boolean lightOn;
    public boolean curtainClosed;
    public int fightSteps;
    public Vector spriteNames = new Vector();
    public int cheatState;
    // the battle's first target mark: -3 marks nobody
    public int[] menuImages = {-3};
    // map pixel shown at the screen centre
    private int viewX;
    private int viewY;
    private int paintedX;
    private int paintedY;
    private boolean free = true;

    /**
     * Linear search that returns the first actor with that id, or null when none has it.
     */
    public final Actor actorAt(int id) {
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            if (a.id == id)
                return a;
        }
        return null;
    }

    // int width, int height, u8 n, then n layers (A, B, C) of width*height bytes; absent ones stay 0.
    public final void readMap(DataInputStream dis) throws IOException {
        width = dis.readInt();
        height = dis.readInt();
        int n = dis.readUnsignedByte();
        // All three layers are allocated even when the stream holds fewer, so rendering and
        // passability checks can index any of them. A 15 by 20 map gives 300 bytes each.
        layerA = new byte[width * height];
        layerB = new byte[width * height];
        layerC = new byte[width * height];
        if (n > 0)
            dis.readFully(layerA);
        if (n > 1)
            dis.readFully(layerB);
        if (n > 2)
            dis.readFully(layerC);
    }

    // int n, then per trigger: int k, k x (short tileX, short tileY), readStringArray script.
    public final Object[] readTriggers(DataInputStream dis) throws IOException {
        Object[] result = new Object[dis.readInt()];
        for (int i = 0; i < result.length; i++) {
            // Each tile is kept as a two-element short array {tileX, tileY}.
            Object[] tiles = new Object[dis.readInt()];
            for (int j = 0; j < tiles.length; j++)
                tiles[j] = new short[]{dis.readShort(), dis.readShort()};
            result[i] = new ArrayPair(tiles, GameUtil.readStringArray(dis));
        }
        return result;
    }

    public final void prepare() {
        int gw = GameUtil.gridWidth;
        // The background is created once and reused. Later calls only reset the scroll, the cheat
        // and the pause, then re-centre on the player.
        if (backgrounds == null) {
            // With a 16-pixel grid this is a 272 by 352 image.
            backgrounds = new Image[]{Image.createImage(240 + 2 * gw, 320 + 2 * gw)};
            layers = new Graphics[]{backgrounds[0].getGraphics()};
        }
        scrolling = false;
        cheatState = 0;
        free = true;
        // The camera is set before the first paint, so the first render already uses the player's
        // origin.
        follow(playerActor);
        place();
    }

    // Steps until the next random fight: at least fightStepsMin, up to fightStepsRange more.
    public final void refresh() {
        fightSteps = GameUtil.fightStepsMin + GameUtil.randomInt(GameUtil.fightStepsRange + 1);
    }

    // b: the player may act (false while a dialog or transition holds the screen)
    public final void setPaused(boolean b) {
        free = b;
    }

    public final int tileIndex(byte b) {
        // Java bytes are signed, and the mask keeps tiles 128 to 255 positive. Index 0 is never
        // drawn.
        return b & 0xFF;
    }

    public final void init() {
        // Forces the next paint to rebuild the background even if the origin is unchanged.
        dirty = true;
    }

    public final void update() {
        if (cheatState != 0)
            cheat();
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            // A pause reaches each actor at its next update, not at the moment setPaused is
            // called.
            a.controllable = free;
            a.update(this);
        }
        if (scrolling) {
            // The target is offset by one grid: scrollX 100 with a 16-pixel grid stops the view at
            // 116.
            int tx = scrollX + GameUtil.gridWidth;
            int ty = scrollY + GameUtil.gridWidth;
            viewX = approach(viewX, tx, scrollSpeed);
            viewY = approach(viewY, ty, scrollSpeed);
            // lockCount is released exactly once, on the frame the view arrives, because scrolling
            // turns false at the same time.
            if (viewX == tx && viewY == ty) {
                scrolling = false;
                canvas.gameScreen.lockCount--;
            }
        } else {
            follow(playerActor);
        }
        place();
    }

    /**
     * Moves v toward target by step without overshooting: 10 toward 25 by 8 gives 18, then 25. A
     * step of 0 never arrives, so scrollSpeed must be positive for a scroll to end.
     */
    private static int approach(int v, int target, int step) {
        if (v < target)
            return v + step < target ? v + step : target;
        return v - step > target ? v - step : target;
    }

    // Centres the view on the middle of a's sprite, drawn bottom-aligned on its tile.
    private void follow(Actor a) {
        if (a == null)
            return;
        viewX = a.x + GameUtil.gridWidth / 2;
        // For example, gridWidth 16, y 32 and width 24 give viewY 36.
        viewY = a.y + GameUtil.gridWidth - a.width / 2;
    }

    // A map smaller than the screen is centred; a larger one never shows beyond its edge.
    private void place() {
        int mw = width * GameUtil.gridWidth;
        int mh = height * GameUtil.gridWidth;
        // With a 16-pixel grid, a 10-tile map gets originX 40. A 30-tile map gives 0 at viewX 100
        // and clamps to -240 at viewX 400.
        originX = mw <= 240 ? (240 - mw) / 2 : Math.min(0, Math.max(240 - mw, 120 - viewX));
        originY = mh <= 320 ? (320 - mh) / 2 : Math.min(0, Math.max(320 - mh, 160 - viewY));
    }

    // FIRE talks to the actor the player faces.
    public final void handleKey(int rawKey) {
        if (mapKey(rawKey) != 8)
            return;
        Actor p = actorAt(0);
        // Only an idle, controllable player may talk, and only while the game screen is not busy.
        if (p == null || p.phase != 0 || !p.controllable || canvas.gameScreen.busy)
            return;
        // A negative result means no actor blocks the facing tile.
        int other = p.blockerAt(this, p.tileX + Actor.DX[p.direction], p.tileY + Actor.DY[p.direction]);
        if (other >= 0)
            p.state.onCollide(p, other);
    }

    private void render() {
        int gw = GameUtil.gridWidth;
        Graphics g = layers[currentLayer];
        g.setClip(0, 0, 240 + 2 * gw, 320 + 2 * gw);
        g.setColor(0);
        // Cleared to black first, so index-0 tiles and the area beyond the map show black.
        g.fillRect(0, 0, 240 + 2 * gw, 320 + 2 * gw);
        BitmapFont pic = ResourceCache.getFont(mapPic);
        // Covers the tiles on screen plus one spare on each side, clamped to the map. originX -100
        // with a 16-pixel grid gives columns 5 to 22 before clamping.
        int x0 = Math.max(0, -originX / gw - 1);
        int x1 = Math.min(width - 1, (240 - originX) / gw + 1);
        int y0 = Math.max(0, -originY / gw - 1);
        int y1 = Math.min(height - 1, (320 - originY) / gw + 1);
        for (int ty = y0; ty <= y1; ty++) {
            for (int tx = x0; tx <= x1; tx++) {
                int i = ty * width + tx;
                // The +1 tile shifts from screen position to image position, which is the one-grid
                // margin of backgrounds.
                int px = originX + (tx + 1) * gw;
                int py = originY + (ty + 1) * gw;
                int t = tileIndex(layerA[i]);
                if (t > 0)
                    pic.drawClipped(g, t, px, py);
                t = tileIndex(layerB[i]);
                if (t > 0)
                    pic.drawClipped(g, t, px, py);
            }
        }
        dirty = false;
        // Remembered so that paint re-renders only when dirty or when the camera has moved.
        paintedX = originX;
        paintedY = originY;
    }

    public final void paint(Graphics g) {
        int gw = GameUtil.gridWidth;
        if (dirty || paintedX != originX || paintedY != originY)
            render();
        g.setClip(0, 0, 240, 320);
        // Anchor 20 is TOP|LEFT, and the -gw offset hides the margin.
        g.drawImage(backgrounds[currentLayer], -gw, -gw, 20);
        // actors by priority, then from the top of the map down
        Actor[] order = new Actor[actors.size()];
        for (int i = 0; i < order.length; i++) {
            Actor a = (Actor) actors.elementAt(i);
            int j = i;
            while (j > 0 && (order[j - 1].priority > a.priority
                    || order[j - 1].priority == a.priority && order[j - 1].y > a.y)) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = a;
        }
        for (int i = 0; i < order.length; i++) {
            Actor a = order[i];
            BitmapFont s;
            if (!a.visible || (s = ResourceCache.getFont(a.spriteName)) == null)
                continue;
            // Centres the frame across the tile and rests its bottom on the tile's lower edge.
            s.drawClipped(g, a.frame(), originX + a.x + (gw - s.getFrameWidth()) / 2,
                    originY + a.y + gw - s.getFrameHeight());
        }
        // the tint and the letterbox bars stay drawn here once their transitions have ended
        if (lightOn) {
            g.setColor(GameUtil.lightColor[0], GameUtil.lightColor[1], GameUtil.lightColor[2]);
            GameUtil.fillTransparentRect(g, 0, 0, 240, 320, GameUtil.lightLevel);
        }
        if (curtainClosed) {
            // Bar height in whole tiles. A 16-pixel grid gives 320/16/2-1 = 9, then 9/2*16 = 64
            // pixels per bar. Small results are raised so each bar is at least one tile.
            int h = 320 / gw / 2 - 1;
            if (h <= 1)
                h = 2;
            h = h / 2 * gw;
            g.setColor(0);
            g.fillRect(0, 0, 240, h);
            g.fillRect(0, 320 - h, 240, h);
        }
    }

    // The map's SMS cheat (key 6, see ActionState): ask, then send cheat SMS 1 through
    // GameUtil.tryCheatCode; only a sent message restores the party.
    private void cheat() {
        GameScreen gs = canvas.gameScreen;
        if (cheatState == 1) {
            // State 2 is set before the question is queued, so later updates only wait for the
            // answer.
            cheatState = 2;
            String ask = Midlet.getProperty("SMS-Cheat-Text1");
            if (ask == null)
                ask = "\u53d1\u9001\u77ed\u4fe1\u5168\u56de\u590d\uff1f";
            gs.queueCommands(new String[]{"choose", "-1", ask, "\u5426|\u662f"}, true);
            gs.runScript();
            return;
        }
        // Waits while the question is shown. Any other answer, or a failed send, still ends the
        // cheat.
        if (!gs.dialog.isIdle())
            return;
        if (gs.result == 1 && GameUtil.tryCheatCode(1)) {
            for (int i = 0; i < gs.actors.size(); i++)
                gs.resetActor((Level) gs.actors.elementAt(i));
        }
        cheatState = 0;
    }
}
