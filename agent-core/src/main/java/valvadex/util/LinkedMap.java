package valvadex.util;

import java.util.Enumeration;

/**
 * Insertion-ordered map of equals/hashCode keys, optionally capped (see LinkedBase).
 */
public class LinkedMap<K, V> extends LinkedBase<K, V> {

	/**
	 * Returns this so a capped map can be built in one expression, e.g. new LinkedMap<K,
	 * V>().setMax(100).
	 */
	public LinkedMap<K, V> setMax(int max) {
		limit(max);
		return this;
	}

	public V put(K key, V value) {
		return store(key, value);
	}

	public V get(K key) {
		return value(key);
	}

	public V remove(K key) {
		return delete(key);
	}

	public boolean containsKey(K key) {
		return has(key);
	}

	public Enumeration<K> keys() {
		return keySnapshot();
	}

	/**
	 * Elements are LinkedEntry, whose getKey and getValue read the left and right sides of the
	 * pair.
	 */
	public Enumeration<LinkedEntry<K, V>> entries() {
		return entrySnapshot();
	}

	/**
	 * One key/value pair as it was when the enumeration was taken.
	 */
	public static class LinkedEntry<K, V> extends Pair<K, V> {
		LinkedEntry(K key, V value) {
			super(key, value);
		}

		public K getKey() {
			return getLeft();
		}

		public V getValue() {
			return getRight();
		}
	}
}
