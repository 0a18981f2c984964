/*
 * getArray returns the values as String[]; elements enumerates a copy taken under the lock.
 */
package valvadex.util;

/**
 * Insertion-ordered String set.
 */
public class StringLinkedSet extends LinkedSet<String> {

	public String[] getArray() {
		return getArray(new String[0]);
	}

	public StringEnumer elements() {
		return keySnapshot();
	}
}
