/*
 * Wraps one image and treats it as a grid of equal tiles, storing each tile's top-left corner in
 * row-major order. The constructors set the tile size, either given directly or derived from a
 * count hint in setup, and then computeTiles fills tileXs and tileYs. drawClipped uses those
 * tables to show one tile through a clip window, while draw paints the whole image; both end with
 * the clip set to the full 240 by 320 screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image wrapper that draws either the whole image or single tiles
 * of a regular grid cut from it.
 */
public final class BitmapFont {
    Image image;
    private boolean tiled;
    private short tileWidth;
    private short tileHeight;
    private short[] tileXs;
    private short[] tileYs;

    /**
     * Grid size uses integer division, so leftover pixels at the right or bottom make no tile.
     * Example: a 64 by 32 image with 16 by 16 tiles gives 8 tiles, and tile 5 starts at (16, 16).
     * A zero tile size or a null image throws here; the exception is swallowed and the tables stay
     * null.
     */
    private void computeTiles() {
        try {
            int cols = this.image.getWidth() / this.tileWidth;
            int rows = this.image.getHeight() / this.tileHeight;
            this.tileXs = new short[cols * rows];
            this.tileYs = new short[cols * rows];
            int n = 0;
            for (int row = 0; row < rows; ++row) {
                for (int col = 0; col < cols; ++col) {
                    this.tileXs[n] = (short)(col * this.tileWidth);
                    this.tileYs[n] = (short)(row * this.tileHeight);
                    ++n;
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Builds no tile tables, so only draw and the frame-size getters apply; a null path leaves
     * image null.
     */
    public BitmapFont(String path) {
        if (path != null) {
            this.image = GameUtil.loadImage(path);
        }
    }

    public BitmapFont(String path, int tileWidth, int tileHeight) {
        this.tiled = true;
        this.tileWidth = (short)tileWidth;
        this.tileHeight = (short)tileHeight;
        this.image = GameUtil.loadImage(path);
        computeTiles();
    }

    public BitmapFont(String path, int hint) {
        this.image = GameUtil.loadImage(path);
        setup(this.image, hint);
    }

    // hint > 1: that many tiles across; hint < -1: that many tiles down; 0 or 1: whole image
    private void setup(Image image, int hint) {
        try {
            // The whole-image case still runs computeTiles, which gives one tile at (0, 0). A hint
            // of -1 also gives one tile, as tall as the image.
            if (hint == 1 || hint == 0) {
                this.tileWidth = (short)image.getWidth();
                this.tileHeight = (short)image.getHeight();
                this.tiled = false;
            } else {
                this.tiled = true;
                if (hint > 0) {
                    // Example: a 96 pixel wide image with hint 3 gives 32 pixel wide tiles that
                    // span the full height.
                    this.tileWidth = (short)(image.getWidth() / hint);
                    this.tileHeight = (short)image.getHeight();
                } else {
                    this.tileWidth = (short)image.getWidth();
                    this.tileHeight = (short)(image.getHeight() / -hint);
                }
            }
            computeTiles();
        } catch (Exception ex) {}
    }

    public BitmapFont(Image image, int hint) {
        this.image = image;
        setup(image, hint);
    }

    public final int getFrameWidth() {
        if (this.tiled) {
            return this.tileWidth;
        }
        return this.image.getWidth();
    }

    public final int getFrameHeight() {
        if (this.tiled) {
            return this.tileHeight;
        }
        return this.image.getHeight();
    }

    public final void draw(Graphics g, int x, int y) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.image, x, y, 20);
    }

    /**
     * Shifts the image so the chosen tile's corner lands at (x, y), and clips to a tile-sized
     * window there. For x = -5 with 16 pixel tiles, the clip starts at 0 and is 11 wide, so the
     * tile is cut at the screen edge. tileIndex must be below the tile count.
     */
    public final void drawClipped(Graphics g, int tileIndex, int x, int y) {
        int adjX = x;
        int adjY = y;
        int clipW = this.tileWidth;
        int clipH = this.tileHeight;
        if (x < 0) {
            adjX = 0;
            clipW += x;
        }
        if (y < 0) {
            adjY = 0;
            clipH += y;
        }
        g.setClip(adjX, adjY, clipW, clipH);
        if (this.image != null) {
            g.drawImage(this.image, x - this.tileXs[tileIndex], y - this.tileYs[tileIndex], 20);
        }
        g.setClip(0, 0, 240, 320);
    }
}
