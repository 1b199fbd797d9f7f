package unnamed;

/**
 * Simple pair of two Object arrays — left and right.
 */
public final class ArrayPair {
    Object[] left;
    Object[] right;

    /**
     * Keeps both arrays as passed, without copying.
     */
    public ArrayPair(Object[] left, Object[] right) {
        this.left = left;
        this.right = right;
    }
}
