/*
 * One Canvas holds the current BaseCanvas and forwards paint and key events to it. The constructor
 * starts a RefreshThread and schedules a RepaintTask every 60 ms, and both get this canvas. The
 * static package-level accessors below let other code in the package read and change its private
 * flags, clock and pending keys. While loading is set, paint shows GameScreen's loading view or a
 * black 240x320 fill instead of the screen.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The game canvas: frame loop, loading flag, the screens and the music player.
public final class ErrorLog extends Canvas {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public GameScreen gameScreen;
    public MusicPlayer sound;
    public Scene scene;
    public GameMenuScreen menuScreen;
    public BattleScreen battleScreen;
    public ShopScreen shopScreen;
    public MainScreen titleScreen;
    public HelpScreen commandActor;

    private BaseCanvas screen;
    private byte state = 0;
    private boolean running = true;
    private boolean loading = false;
    private boolean shown = false;
    private boolean paused = false;
    private boolean inFrame = false;
    private boolean busy = false;
    private byte pendingKey = 0;
    private byte pendingRelease = 0;
    private long time;
    private long lastTime;
    private long frames;
    private final Timer timer = new Timer();

    public ErrorLog() {
        setFullScreenMode(true);
        new RefreshThread(this).start();
        timer.schedule(new RepaintTask(this), 0L, 60L);
    }

    public static void Fake(Exception e) {
        e.printStackTrace();
    }

    /**
     * busy stays true while the old screen leaves and the new one initialises, so keyPressed drops
     * keys during the switch. canvas is set before init so that init can already use it.
     */
    public final void setScreen(BaseCanvas next) {
        busy = true;
        if (screen != null)
            screen.leave();
        screen = next;
        next.canvas = this;
        next.init();
        busy = false;
    }

    public final void setLoading(boolean on) {
        loading = on;
    }

    /**
     * sound must already exist, since stopAll is called on it; startGame creates it.
     */
    public final void resetGame() {
        sound.stopAll();
        gameScreen = new GameScreen();
        gameScreen.canvas = this;
        gameScreen.loadData();
        setScreen(gameScreen);
    }

    protected final void paint(Graphics g) {
        if (loading) {
            if (gameScreen == null || !gameScreen.paintLoading(g)) {
                g.setColor(0);
                // The size is fixed at 240x320 whatever the real canvas size.
                g.fillRect(0, 0, 240, 320);
            }
            return;
        }
        if (screen != null)
            screen.paint(g);
    }

    /**
     * During a frame the key is only stored in pendingKey, overwriting any earlier unhandled
     * press. Outside a frame it goes straight to the screen unless a screen switch is under way.
     */
    protected final void keyPressed(int key) {
        if (inFrame)
            pendingKey = (byte) key;
        else if (screen != null && !busy)
            screen.handleKey(key);
    }

    // A release waits for the end of the next frame, so even a short tap is seen by one update.
    protected final void keyReleased(int key) {
        pendingRelease = (byte) key;
    }

    protected final void showNotify() {
        shown = true;
        paused = false;
        if (gameScreen != null)
            gameScreen.onResume();
    }

    protected final void hideNotify() {
        paused = true;
        // Lets the game screen drop the keys it holds while the canvas is hidden.
        if (gameScreen != null)
            gameScreen.clearKeys();
    }

    static boolean isRunning(ErrorLog log) {
        return log.running;
    }

    static boolean isLoading(ErrorLog log) {
        return log.loading;
    }

    static byte getState(ErrorLog log) {
        return log.state;
    }

    static void setState(ErrorLog log, byte state) {
        log.state = state;
    }

    /**
     * Order matters: sound and the help screen exist before loadData runs. gameScreen gets its
     * canvas by hand because it is not the current screen yet, and the splash screen is shown
     * last.
     */
    static void startGame(ErrorLog log) {
        log.sound = new MusicPlayer();
        log.gameScreen = new GameScreen();
        log.gameScreen.canvas = log;
        log.commandActor = new HelpScreen();
        log.commandActor.canvas = log;
        log.gameScreen.loadData();
        log.setScreen(new SplashScreen());
    }

    static boolean isShown(ErrorLog log) {
        return log.shown;
    }

    static boolean isPaused(ErrorLog log) {
        return log.paused;
    }

    static Object getScreen(ErrorLog log) {
        return log.screen;
    }

    static boolean isBusy(ErrorLog log) {
        return log.busy;
    }

    static byte getPendingKey(ErrorLog log) {
        return log.pendingKey;
    }

    /**
     * Unlike keyPressed, this does not check busy.
     */
    static void handlePending(ErrorLog log, int key) {
        log.screen.handleKey(key);
    }

    static void setPendingKey(ErrorLog log, byte key) {
        log.pendingKey = key;
    }

    static void setInFrame(ErrorLog log, boolean on) {
        log.inFrame = on;
    }

    static void setTime(ErrorLog log, long t) {
        log.time = t;
    }

    static void updateScreen(ErrorLog log) {
        log.screen.update();
    }

    /**
     * A release waits while a press is still pending, so a press and release caught in the same
     * frame reach the screen in that order. The frame count then grows by one and time takes the
     * wall clock.
     */
    static void endFrame(ErrorLog log) {
        if (log.pendingRelease != 0 && log.pendingKey == 0) {
            log.screen.handleKeyRelease(log.pendingRelease);
            log.pendingRelease = 0;
        }
        log.frames++;
        log.time = System.currentTimeMillis();
    }

    static long currentTime(ErrorLog log) {
        return log.time;
    }

    static long getLastTime(ErrorLog log) {
        return log.lastTime;
    }

    static void setLastTime(ErrorLog log, long t) {
        log.lastTime = t;
    }

    /**
     * Only the frame counter changes; time and lastTime stay as they are.
     */
    static void resetTime(ErrorLog log, long count) {
        log.frames = count;
    }

    static void collectGarbage(ErrorLog log) {
        System.gc();
    }
}
