/*
 * MIDlet entry point: the constructor stores the one instance in a static field so getProperty and
 * quit can reach it, and startApp builds the game canvas only once, so a restart after pause shows
 * the same canvas again.
 */
package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ErrorLog;

public final class Midlet extends MIDlet {
    public static Midlet instance;
    private ErrorLog canvas;

    public Midlet() {
        instance = this;
    }

    public final void startApp() {
        if (canvas == null)
            canvas = new ErrorLog();
        Display.getDisplay(this).setCurrent(canvas);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    public static String getProperty(String key) {
        return instance.getAppProperty(key);
    }

    /**
     * destroyApp does nothing here, so quit only tells the platform the application has ended.
     */
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
