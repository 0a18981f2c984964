/*
 * Null-safe emptiness checks: null and zero-length arrays both count as empty.
 */
package valvadex.util;

public class ArrayUtil {

	public static boolean isEmpty(byte[] b) {
		return b == null || b.length == 0;
	}

	public static boolean isEmpty(Object[] a) {
		return a == null || a.length == 0;
	}
}
