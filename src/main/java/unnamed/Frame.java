package unnamed;

/**
 * Portrait record of a unit, read from /property.bin. ids[0] is the image number behind
 * /system/4_N.png (battle panel) and /system/17_N.png (menu portrait).
 */
public final class Frame {
    /**
     * Kept as passed rather than copied, so the caller's changes show here.
     */
    public int[] ids;

    public Frame(int[] ids) {
        this.ids = ids;
    }
}
