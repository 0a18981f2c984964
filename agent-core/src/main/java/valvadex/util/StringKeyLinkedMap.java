/*
 * Exposes LinkedBase's locked, optionally capped table as a String-keyed map; keys, keyArray,
 * values and entries all read a copy taken under the lock, in insertion order.
 */
package valvadex.util;

import java.util.Enumeration;

/**
 * Insertion-ordered String-keyed map, optionally capped (see LinkedBase). Null values are kept.
 */
public class StringKeyLinkedMap<V> extends LinkedBase<String, V> {

	public StringKeyLinkedMap<V> setMax(int max) {
		limit(max);
		return this;
	}

	public V get(String key) {
		return value(key);
	}

	public void put(String key, V value) {
		store(key, value);
	}

	public boolean containsKey(String key) {
		return has(key);
	}

	public V remove(String key) {
		return delete(key);
	}

	public StringEnumer keys() {
		return keySnapshot();
	}

	public String[] keyArray() {
		return keysInto(new String[0]);
	}

	public Enumeration<V> values() {
		return valueSnapshot();
	}

	public Enumeration<StringKeyLinkedEntry<V>> entries() {
		return entrySnapshot();
	}

	/**
	 * Makes entrySnapshot build StringKeyLinkedEntry objects, so the element type that entries()
	 * declares matches what it returns.
	 */
	@Override
	LinkedMap.LinkedEntry<String, V> entry(String key, V value) {
		return new StringKeyLinkedEntry<V>(key, value);
	}

	public static class StringKeyLinkedEntry<V> extends LinkedMap.LinkedEntry<String, V> {
		StringKeyLinkedEntry(String key, V value) {
			super(key, value);
		}
	}
}
