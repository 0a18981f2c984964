package valvadex.util;

/**
 * Insertion-ordered int-to-long map, optionally capped (see LinkedBase); a missing key reads as 0.
 */
public class IntLongLinkedMap extends LinkedBase<Integer, Long> {

	public IntLongLinkedMap setMax(int max) {
		limit(max);
		return this;
	}

	public long get(int key) {
		return num(value(key));
	}

	/**
	 * Returns the previous value, 0 when there was none.
	 */
	public long put(int key, long value) {
		// A put on a full map evicts the oldest key first.
		return num(store(key, value));
	}

	/**
	 * Gives 0 both when the key was missing and when it held 0.
	 */
	public long remove(int key) {
		return num(delete(key));
	}
}
