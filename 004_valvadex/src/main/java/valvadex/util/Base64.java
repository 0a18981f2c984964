package valvadex.util;

public class Base64 {

	/** Standard alphabet ('+', '/') with '=' padding. */
	public static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s);
	}
}
