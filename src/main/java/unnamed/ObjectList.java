package unnamed;

/**
 * Fixed-size ring queue of objects; index is a cursor that walks the queue without removing.
 */
public final class ObjectList {
	public Object[] items;
	public int start;
	public int count;
	public int index;

	public ObjectList(int capacity) {
		items = new Object[capacity];
	}

	public final void add(Object o) {
		items[(start + count) % items.length] = o;
		count++;
	}

	public final Object get(int i) {
		return items[(start + i) % items.length];
	}

	public final Object poll() {
		if (count == 0) {
			return null;
		}
		Object o = items[start];
		items[start] = null;
		start = (start + 1) % items.length;
		count--;
		return o;
	}

	public final void clear() {
		for (int i = 0; i < items.length; i++) {
			items[i] = null;
		}
		start = count = index = 0;
	}
}
