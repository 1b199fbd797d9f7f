package unnamed;

// The key held now, as its mapped game action (BaseCanvas.mapKey), read as logical keys 0..7:
// 0 up, 1 right, 2 down, 3 left (numbered like Actor.direction), 4 fire, 5 left soft key (field
// menu, confirm), 6 SMS cheat (a key with no game action, such as 0), 7 right soft key (back).
public final class KeyState {
    /**
     * Indexed by logical key 0..7. Each entry is the mapped game action that the recorded key must
     * equal.
     */
    private static final int[] ACTIONS = {1, 5, 6, 2, 8, -6, 0, -7};
    private static boolean pressed;
    private static int action;

    public static void clear() {
        pressed = false;
    }

    public static void record(boolean down, int mapped) {
        pressed = down;
        action = mapped;
    }

    public static boolean keyPressed(int key, boolean consume) {
        boolean held = pressed && action == ACTIONS[key];
        // Consuming drops the press, so one press is seen by only one reader.
        if (held && consume)
            clear();
        return held;
    }
}
