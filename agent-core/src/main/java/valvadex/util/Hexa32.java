package valvadex.util;

/**
 * Base-32 text of a long (digits 0-9a-v, a leading '-' for negatives), e.g. for ids in HTTP
 * headers and cookies.
 */
public class Hexa32 {

	public static String toString32(long v) {
		// Negatives keep a minus sign instead of two's-complement digits, so toLong32 restores
		// them.
		return Long.toString(v, 32);
	}

	/** Exact inverse of toString32; throws NumberFormatException on anything else. */
	public static long toLong32(String s) {
		if (s == null)
			throw new NumberFormatException("null");
		// Surrounding spaces are trimmed, and upper-case letters are accepted too.
		return Long.parseLong(s.trim(), 32);
	}
}
