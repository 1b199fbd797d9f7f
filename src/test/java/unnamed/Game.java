/*
 * Boots the MIDlet in MicroEmulator's headless device on the first call to start and keeps the
 * resulting ErrorLog canvas in a static field. Every call, the first included, then polls until
 * the title screen (screenIndex 0) is showing and nothing is loading. Tests then send keys through
 * press and wait on game state with waitFor.
 */
package unnamed;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real MIDlet once per test JVM in MicroEmulator's headless device and drives it by keys.
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static ErrorLog canvas;

    /**
     * Later calls skip the boot and only wait for the title, so a test that leaves the game
     * elsewhere must bring it back there first, or this times out.
     */
    static ErrorLog start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
                    "Engine.Midlet", "--propertiesjad", "game.jad"});
            waitFor(new Check() {
                public boolean ok() {
                    return Engine.Midlet.instance != null
                            && Display.getDisplay(Engine.Midlet.instance).getCurrent() instanceof ErrorLog;
                }
            });
            canvas = (ErrorLog) Display.getDisplay(Engine.Midlet.instance).getCurrent();
        }
        waitFor(new Check() {
            public boolean ok() {
                return canvas.gameScreen != null && canvas.gameScreen.screenIndex == 0 && !ErrorLog.isLoading(canvas);
            }
        });
        return canvas;
    }

    interface Check {
        boolean ok();
    }

    /**
     * Polls at most 200 times with a 50 ms sleep after each failed check, which gives a condition
     * about 10 s before the AssertionError.
     */
    static void waitFor(Check check) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (check.ok())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("the game did not get there in 10 s");
    }

    /**
     * The 150 ms pause after each event gives the game loop time to see the press and the release
     * separately, so one press costs about 300 ms.
     */
    static void press(int key) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(150);
    }
}
