package valvadex.util;

/**
 * Unbounded, case-sensitive String set.
 */
public class StringSet extends LinkedSet<String> {

	public StringSet() {
	}

	public StringSet(String[] values) {
		// A null array leaves the set empty.
		putAll(values);
	}

	/**
	 * Adds every value; null adds nothing.
	 */
	public StringSet putAll(String[] values) {
		if (values != null) {
			for (String v : values) {
				// Duplicate values are kept once, at their first position.
				put(v);
			}
		}
		return this;
	}

	public boolean hasKey(String key) {
		return contains(key);
	}
}
