package valvadex.util;

import java.security.MessageDigest;

public class CompareUtil {

	/**
	 * Null-safe: two nulls are equal, while null and a text are not.
	 */
	public static boolean equals(String a, String b) {
		if (a == null)
			return b == null;
		return a.equals(b);
	}

	/** Compares keys without an early exit on the first differing byte. */
	public static boolean equals(byte[] a, byte[] b) {
		if (a == null || b == null)
			return a == b;
		return MessageDigest.isEqual(a, b);
	}
}
