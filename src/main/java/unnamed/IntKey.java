package unnamed;

/**
 * Integer wrapper usable as a hash key, with equality based on value.
 */
public final class IntKey {
    public int value;

    public IntKey() {}

    public IntKey(int value) {
        this.value = value;
    }

    /**
     * Equal values give equal hashes, consistent with equals().
     */
    public final int hashCode() {
        return this.value;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof IntKey)) {
            return false;
        } else {
            return ((IntKey)obj).value == this.value;
        }
    }
}
