package valvadex.util;

import java.util.Arrays;

/**
 * Insertion-ordered set of equals/hashCode values, optionally capped (see LinkedBase): a full set
 * drops its oldest value to take a new one.
 */
public class LinkedSet<V> extends LinkedBase<V, Boolean> {

	public LinkedSet<V> setMax(int max) {
		limit(max);
		return this;
	}

	/**
	 * Every value maps to TRUE, because contains only asks whether the key is present.
	 */
	public void put(V v) {
		store(v, Boolean.TRUE);
	}

	public boolean contains(V v) {
		return has(v);
	}

	/**
	 * The values in insertion order, in the given array when it is large enough.
	 */
	public V[] getArray(V[] a) {
		return keysInto(a);
	}

	@Override
	public String toString() {
		// Prints like a list, e.g. [a, b], in insertion order.
		return Arrays.toString(keysInto(new Object[0]));
	}
}
