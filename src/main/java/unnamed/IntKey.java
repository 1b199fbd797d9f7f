/*
 * Wraps an int for use as a hash key: two keys are equal exactly when their values match, and the
 * hash is the value itself.
 */
package unnamed;

public final class IntKey {
    public int value;

    public IntKey() {
    }

    public IntKey(int value) {
        this.value = value;
    }

    public final int hashCode() {
        return this.value;
    }

    public final boolean equals(Object object) {
        if (object instanceof IntKey) {
            if (((IntKey)object).value == this.value) {
                return true;
            }
            return false;
        }
        return false;
    }
}
