package valvadex.util;

/**
 * Insertion-ordered String-to-long map, optionally capped (see LinkedBase); a missing key reads
 * as 0.
 */
public class StringLongLinkedMap extends LinkedBase<String, Long> {

	public StringLongLinkedMap setMax(int max) {
		limit(max);
		return this;
	}

	public long get(String key) {
		// A missing key and a stored 0 both read as 0. Only keys() tells them apart.
		return num(value(key));
	}

	public void put(String key, long value) {
		store(key, value);
	}

	public StringEnumer keys() {
		return keySnapshot();
	}
}
