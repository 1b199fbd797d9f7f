/*
 * Shows up to four logo images in turn on a white screen, then switches to the game screen. init
 * loads /logo1.png to /logo4.png and the hold times, update counts frames and moves to the next
 * logo, and handleKey can end the sequence early. Either way done is set, and the next update
 * makes the switch.
 */
package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
extends BaseCanvas {
    private boolean done = false;
    private Image[] logoImages;
    private byte currentLogo;
    private int logoCount = 0;
    private boolean showLogo = true;
    private int frameCounter = 0;
    /**
     * Frames each logo stays on screen, before scaling in init().
     */
    private static int[] holdFrames = new int[]{15, 15, 15, 15};
    /**
     * Hold time per shown logo in update frames, filled by init.
     */
    private int[] holdTimes = new int[4];

    public final void init() {
        int i;
        String value;
        try {
            for (i = 0; i < 4; ++i) {
                // Each hold is scaled by 16 / 10, so 15 becomes 24 frames.
                this.holdTimes[i] = 16 * holdFrames[i] / 10;
            }
            this.currentLogo = 0;
            this.logoImages = new Image[4];
            i = 0;
            while (i < 4) {
                this.logoImages[i] = null;
                try {
                    // Images are packed by logoCount, so a logo that fails to load leaves no gap
                    // and the next one takes its slot.
                    this.logoImages[this.logoCount] = Image.createImage(new StringBuffer().append("/logo").append(i + 1).append(".png").toString());
                    if (this.logoImages[this.logoCount] != null) {
                        ++this.logoCount;
                    }
                } catch (Exception exception) {
                    // empty catch block
                }
                ++i;
            }
            this.done = false;
            this.frameCounter = 0;
            // Without a skipLogo property, key skipping stays on; a value of 0 turns it off and
            // any other number leaves it on.
            if ((value = Midlet.getProperty("skipLogo")) == null) {
                this.showLogo = true;
                return;
            }
            if (Integer.parseInt(value) == 0) {
                this.showLogo = false;
            }
        } catch (Exception exception) {
            // empty catch block
        }
    }

    public final void update() {
        if (this.done) {
            this.done = false;
            this.canvas.setScreen(this.canvas.gameScreen);
            return;
        }
        ++this.frameCounter;
        // Example: with 3 logos each stays for 24 updates, and after the third currentLogo reaches
        // 3 and done is set.
        if (this.frameCounter < this.holdTimes[this.currentLogo]) return;
        ++this.currentLogo;
        this.frameCounter = 0;
        // The switch happens one update after done is set, so the sequence ends on a blank white
        // frame.
        if (this.currentLogo < this.logoCount) return;
        this.done = true;
    }

    public final void leave() {
        this.logoImages = null;
    }

    public final void handleKey(int keyCode) {
        if (!this.showLogo) {
            return;
        }
        // The first logo cannot be skipped: keys count only from the second logo on, and only when
        // showLogo is set.
        if (this.currentLogo < 1) {
            return;
        }
        this.done = true;
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 240, 320);
        if (this.currentLogo >= this.logoCount) return;
        // Anchor 3 is HCENTER | VCENTER, which centres the logo on the 240 x 320 screen.
        graphics.drawImage(this.logoImages[this.currentLogo], 120, 160, 3);
    }
}
