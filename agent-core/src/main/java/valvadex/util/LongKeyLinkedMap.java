package valvadex.util;

import java.util.Enumeration;

/**
 * Insertion-ordered long-keyed map, optionally capped (see LinkedBase). intern(key) returns the
 * value of a key, creating and storing it with create(key) when missing; subclasses override
 * create.
 */
public class LongKeyLinkedMap<V> extends LinkedBase<Long, V> {

	public LongKeyLinkedMap() {
	}

	public LongKeyLinkedMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public LongKeyLinkedMap<V> setMax(int max) {
		limit(max);
		return this;
	}

	public V get(long key) {
		return value(key);
	}

	/**
	 * The long key is boxed to a Long for the base map.
	 */
	public void put(long key, V value) {
		store(key, value);
	}

	public V remove(long key) {
		return delete(key);
	}

	public V intern(long key) {
		return internKey(key);
	}

	/**
	 * Returns null by default. Subclasses override it so that intern can make a value for a
	 * missing key.
	 */
	protected V create(long key) {
		return null;
	}

	@Override
	V make(Long key) {
		return create(key);
	}

	public LongEnumer keys() {
		return keySnapshot();
	}

	public Enumeration<V> values() {
		return valueSnapshot();
	}
}
