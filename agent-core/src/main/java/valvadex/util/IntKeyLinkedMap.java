package valvadex.util;

import java.util.Enumeration;

/**
 * Insertion-ordered int-keyed map, optionally capped (see LinkedBase). intern(key) returns the
 * value of a key, creating and storing it with create(key) when missing; subclasses override
 * create.
 */
public class IntKeyLinkedMap<V> extends LinkedBase<Integer, V> {

	public IntKeyLinkedMap() {
	}

	public IntKeyLinkedMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public IntKeyLinkedMap<V> setMax(int max) {
		limit(max);
		return this;
	}

	public V get(int key) {
		return value(key);
	}

	public void put(int key, V value) {
		store(key, value);
	}

	/**
	 * create runs under the map's lock, so concurrent interns of one key get the same stored
	 * value.
	 */
	public V intern(int key) {
		return internKey(key);
	}

	/**
	 * Returning null stores nothing, so intern gives null and calls create again next time.
	 */
	protected V create(int key) {
		return null;
	}

	@Override
	V make(Integer key) {
		return create(key);
	}

	public IntEnumer keys() {
		return keySnapshot();
	}

	/**
	 * Copy of the values in insertion order, taken under the lock.
	 */
	public Enumeration<V> values() {
		return valueSnapshot();
	}

	public Enumeration<IntKeyLinkedEntry<V>> entries() {
		return entrySnapshot();
	}

	@Override
	LinkedMap.LinkedEntry<Integer, V> entry(Integer key, V value) {
		return new IntKeyLinkedEntry<V>(key, value);
	}

	public static class IntKeyLinkedEntry<V> extends LinkedMap.LinkedEntry<Integer, V> {
		IntKeyLinkedEntry(Integer key, V value) {
			super(key, value);
		}
	}
}
