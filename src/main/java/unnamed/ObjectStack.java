/*
 * Pushes short values in order onto a fixed array; adding past its capacity throws
 * ArrayIndexOutOfBoundsException.
 */
package unnamed;

/**
 * Fixed-size stack of short values.
 */
public final class ObjectStack {
	public short[] values;
	public int count;

	public ObjectStack(int capacity) {
		values = new short[capacity];
	}

	public final void add(short v) {
		values[count++] = v;
	}

	public final short get(int i) {
		return values[i];
	}
}
