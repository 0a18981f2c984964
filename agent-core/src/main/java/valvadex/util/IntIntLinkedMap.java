package valvadex.util;

import java.util.Enumeration;

/**
 * Insertion-ordered int-to-int map, optionally capped (see LinkedBase); a missing key reads as 0.
 */
public class IntIntLinkedMap extends LinkedBase<Integer, Integer> {

	public IntIntLinkedMap() {
	}

	public IntIntLinkedMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * Returns this for chaining; a max of 0 or less removes the bound.
	 */
	public IntIntLinkedMap setMax(int max) {
		limit(max);
		return this;
	}

	public int get(int key) {
		// num turns a missing key into 0, so get cannot tell a missing key from a stored 0.
		return (int) num(value(key));
	}

	/**
	 * Returns the previous value, 0 when there was none.
	 */
	public int put(int key, int value) {
		return (int) num(store(key, value));
	}

	/**
	 * Adds delta to the key's count. A new key is taken only while the map is below its max, so a
	 * full map keeps counting the keys it has instead of dropping them.
	 */
	public synchronized void addNoOver(int key, int delta) {
		Integer old = value(key);
		if (old != null) {
			store(key, old + delta);
		} else if (!full()) {
			store(key, delta);
		}
	}

	public IntEnumer keys() {
		// A copy taken now; later puts do not show up in it.
		return keySnapshot();
	}

	public Enumeration<IntIntLinkedEntry> entries() {
		return entrySnapshot();
	}

	@Override
	LinkedMap.LinkedEntry<Integer, Integer> entry(Integer key, Integer value) {
		return new IntIntLinkedEntry(key, value);
	}

	public static class IntIntLinkedEntry extends LinkedMap.LinkedEntry<Integer, Integer> {
		IntIntLinkedEntry(Integer key, Integer value) {
			super(key, value);
		}
	}
}
