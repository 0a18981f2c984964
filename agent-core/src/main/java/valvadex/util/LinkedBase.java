package valvadex.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Store shared by the linked maps and sets: an insertion-ordered table guarded by this object's
 * lock. With a max above 0, adding a new key to a full table drops the oldest key; putting an
 * existing key replaces its value in place. Enumerations run over a copy taken under the lock, so
 * other threads may change the table meanwhile.
 */
class LinkedBase<K, V> {
	private final LinkedHashMap<K, V> table;
	private int max;

	LinkedBase() {
		this(16, 0.75f);
	}

	@SuppressWarnings("serial")
	LinkedBase(int initialCapacity, float loadFactor) {
		// Insertion order, not access order: reading a key never protects it from eviction.
		table = new LinkedHashMap<K, V>(initialCapacity, loadFactor) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				// Checked only after a new key is added, since replacing a key inserts nothing.
				// With max 3, adding a 4th key drops the 1st.
				return max > 0 && size() > max;
			}
		};
	}

	/**
	 * A max of 0 or less means no bound. Lowering it drops the oldest keys at once.
	 */
	synchronized void limit(int max) {
		this.max = max;
		Iterator<K> it = table.keySet().iterator();
		// The iterator starts at the oldest key, so the oldest keys go first.
		while (max > 0 && table.size() > max) {
			it.next();
			it.remove();
		}
	}

	synchronized boolean full() {
		// Uses >= so the map counts as full before the add that would evict.
		return max > 0 && table.size() >= max;
	}

	public synchronized int size() {
		return table.size();
	}

	public synchronized void clear() {
		table.clear();
	}

	@Override
	public synchronized String toString() {
		return table.toString();
	}

	synchronized V value(Object key) {
		return table.get(key);
	}

	synchronized V store(K key, V value) {
		return table.put(key, value);
	}

	synchronized V delete(Object key) {
		return table.remove(key);
	}

	synchronized boolean has(Object key) {
		return table.containsKey(key);
	}

	/**
	 * Returns the value of the key, first storing make(key) when the key has none.
	 */
	synchronized V internKey(K key) {
		V v = table.get(key);
		if (v == null) {
			// make runs under this lock, so a slow make blocks every other use of the table.
			v = make(key);
			// A null from make is not stored, so the next call tries make again.
			if (v != null) {
				table.put(key, v);
			}
		}
		return v;
	}

	V make(K key) {
		return null;
	}

	LinkedMap.LinkedEntry<K, V> entry(K key, V value) {
		return new LinkedMap.LinkedEntry<K, V>(key, value);
	}

	synchronized <T> T[] keysInto(T[] a) {
		return table.keySet().toArray(a);
	}

	synchronized Snapshot<K> keySnapshot() {
		return new Snapshot<K>(table.keySet().toArray());
	}

	synchronized Snapshot<V> valueSnapshot() {
		return new Snapshot<V>(table.values().toArray());
	}

	synchronized <E> Snapshot<E> entrySnapshot() {
		Object[] out = new Object[table.size()];
		int i = 0;
		for (Map.Entry<K, V> e : table.entrySet()) {
			// Each entry is a new object built by entry(), so subclasses get their own entry type
			// and the copy is detached from the table.
			out[i++] = entry(e.getKey(), e.getValue());
		}
		return new Snapshot<E>(out);
	}

	static long num(Number v) {
		// A missing value reads as 0, which the numeric get, put and remove rely on.
		return v == null ? 0 : v.longValue();
	}

	static class Snapshot<T> implements Enumeration<T>, IntEnumer, LongEnumer, StringEnumer {
		private final Object[] items;
		private int next;

		Snapshot(Object[] items) {
			this.items = items;
		}

		public boolean hasMoreElements() {
			return next < items.length;
		}

		@SuppressWarnings("unchecked")
		public T nextElement() {
			if (next >= items.length) {
				throw new NoSuchElementException();
			}
			return (T) items[next++];
		}

		public int nextInt() {
			// nextInt and nextLong throw ClassCastException on items that are not numbers.
			return ((Number) nextElement()).intValue();
		}

		public long nextLong() {
			return ((Number) nextElement()).longValue();
		}

		public String nextString() {
			return (String) nextElement();
		}
	}
}
