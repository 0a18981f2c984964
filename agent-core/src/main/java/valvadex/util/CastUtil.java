package valvadex.util;

public class CastUtil {

	/** Numbers by intValue, text parsed after trimming; null or unparsable gives 0. */
	public static int cint(Object o) {
		if (o == null)
			return 0;
		if (o instanceof Number)
			return ((Number) o).intValue();
		String s = o.toString().trim();
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
		}
		// Fallback for decimal text: "12.7" gives 12, truncated toward zero, and "1e3" gives 1000.
		try {
			return (int) Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String cString(Object o) {
		return o == null ? null : o.toString();
	}
}
