package valvadex.util;

/**
 * Every decode call throws, whatever the input, including null.
 */
public class Base64 {

	/** Not supported: Cypher.main, its only caller, stops here. */
	public static byte[] decode(String s) {
		throw new UnsupportedOperationException("Base64.decode is not available");
	}
}
