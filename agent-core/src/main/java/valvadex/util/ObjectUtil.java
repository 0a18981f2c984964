package valvadex.util;

import java.lang.reflect.Array;

public class ObjectUtil {

	private static final int MAX_ELEMENTS = 100;

	/**
	 * Text of an arbitrary captured object: "null" for null, arrays element by element (at most
	 * 100), and the class name when the object's toString() throws.
	 */
	public static String toString(Object o) {
		if (o == null)
			return "null";
		try {
			if (o.getClass().isArray())
				return arrayToString(o);
			return o.toString();
		} catch (Throwable t) {
			// Throwable is caught so that a failing toString, even inside an array element, never
			// reaches the caller.
			return o.getClass().getName();
		}
	}

	private static String arrayToString(Object arr) {
		int len = Array.getLength(arr);
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (int i = 0; i < len; i++) {
			if (i > 0)
				sb.append(',');
			// The comma comes before this check, so a longer array ends in ",...]" after its first
			// 100 elements.
			if (i >= MAX_ELEMENTS) {
				sb.append("...");
				break;
			}
			// Elements recurse through toString, so nested arrays also print element by element.
			sb.append(toString(Array.get(arr, i)));
		}
		return sb.append(']').toString();
	}
}
