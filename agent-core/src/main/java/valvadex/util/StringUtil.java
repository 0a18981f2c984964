package valvadex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtil {

	private static final String[] EMPTY = new String[0];

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return isEmpty(s) == false;
	}

	/** Trims, keeping null as null. */
	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/** Trims, turning null into "". */
	public static String trimToEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	public static String trimEmpty(String s) {
		return trimToEmpty(s);
	}

	/**
	 * Every character of delims separates; empty tokens are dropped and tokens are not trimmed. Null
	 * gives an empty array.
	 */
	public static String[] tokenizer(String s, String delims) {
		if (s == null || s.length() == 0)
			return EMPTY;
		// Each delims character separates on its own. With delims ",", "a, b" gives "a" and " b".
		StringTokenizer st = new StringTokenizer(s, delims);
		// countTokens is read before any token is taken, so it sizes the array exactly.
		String[] out = new String[st.countTokens()];
		for (int i = 0; i < out.length; i++) {
			out[i] = st.nextToken();
		}
		return out;
	}

	public static String[] split(String s, char delim) {
		return split(s, String.valueOf(delim));
	}

	/** Splits at every occurrence of delim; pieces are trimmed and empty pieces dropped. */
	public static String[] split(String s, String delim) {
		if (s == null || s.length() == 0)
			return EMPTY;
		List<String> list = new ArrayList<String>();
		int from = 0;
		// "<=" gives the text after the last delimiter a turn. With ",", "a,,b," gives [a, b].
		while (from <= s.length()) {
			// An empty delim never splits, so the whole trimmed text is the only piece.
			int x = delim.length() == 0 ? -1 : s.indexOf(delim, from);
			if (x < 0)
				x = s.length();
			String piece = s.substring(from, x).trim();
			if (piece.length() > 0)
				list.add(piece);
			from = x + delim.length();
			// Without this break, an empty delim would leave from at s.length() and the loop would
			// never end.
			if (delim.length() == 0)
				break;
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * "key:value" split at the last delimiter, so a key may itself hold the delimiter (host:port,
	 * http://...). One element (the whole text) when the delimiter is absent.
	 */
	public static String[] divKeyValue(String s, String delim) {
		if (s == null)
			return EMPTY;
		int x = s.lastIndexOf(delim);
		if (x < 0)
			return new String[] { s };
		return new String[] { s.substring(0, x), s.substring(x + delim.length()) };
	}

	/** At most max characters; null stays null. */
	public static String limiting(String s, int max) {
		if (s == null || s.length() <= max)
			return s;
		// A negative max gives "" instead of throwing from substring.
		return max <= 0 ? "" : s.substring(0, max);
	}

	public static String truncate(String s, int max) {
		return limiting(s, max);
	}

	/** Left-pads with spaces up to width. */
	public static String lpad(String s, int width) {
		if (s == null)
			s = "";
		if (s.length() >= width)
			return s;
		StringBuilder sb = new StringBuilder(width);
		// Adds width minus length spaces, so lpad("42", 5) is "   42".
		for (int i = s.length(); i < width; i++) {
			sb.append(' ');
		}
		return sb.append(s).toString();
	}

	public static String removeWhitespace(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// isWhitespace covers tabs and line breaks but not the non-breaking space.
			if (Character.isWhitespace(ch) == false)
				sb.append(ch);
		}
		return sb.toString();
	}

	/** The part before the last delim, e.g. "a/B.class" -> "a/B"; unchanged when absent. */
	public static String cutOut(String s, String delim) {
		if (s == null)
			return null;
		int x = s.lastIndexOf(delim);
		return x < 0 ? s : s.substring(0, x);
	}

	/** The part after the last delim; the whole text when absent. */
	public static String cutLastString(String s, char delim) {
		if (s == null)
			return null;
		// An absent delim gives lastIndexOf -1, and -1 plus 1 is 0, so the whole text is returned.
		return s.substring(s.lastIndexOf(delim) + 1);
	}

	/** The part after the first delim; the whole text when absent. */
	public static String delimAfterString(String s, String delim) {
		if (s == null)
			return null;
		int x = s.indexOf(delim);
		// delimAfterString("a=b=c", "=") gives "b=c".
		return x < 0 ? s : s.substring(x + delim.length());
	}
}
