/*
 * The constructor splits the pattern once into the literal pieces between stars and records
 * whether it starts or ends with a star; include then walks the text without regular expressions.
 * The first piece must sit at the start unless a star leads, the last at the end unless a star
 * trails, and each other piece is searched left to right after the previous match.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Wildcard match: '*' stands for any text (also empty) and may appear anywhere; all other
 * characters match themselves, e.g. "io.app.*", "*Exception", "com.*.dao.*".
 */
public class StrMatch {

	private final String pattern;
	private final String[] parts;
	private final boolean anyStart;
	private final boolean anyEnd;

	public StrMatch(String pattern) {
		this.pattern = pattern;
		this.anyStart = pattern.startsWith("*");
		this.anyEnd = pattern.endsWith("*");
		List<String> list = new ArrayList<String>();
		int from = 0;
		// Adjacent stars add no empty piece, so "a**b" gives the pieces "a" and "b".
		while (from <= pattern.length()) {
			int x = pattern.indexOf('*', from);
			if (x < 0)
				x = pattern.length();
			if (x > from)
				list.add(pattern.substring(from, x));
			from = x + 1;
		}
		this.parts = list.toArray(new String[list.size()]);
	}

	public boolean include(String text) {
		if (text == null)
			return false;
		// No pieces means the pattern is "" or only stars: "*" matches any text, and "" matches
		// only "".
		if (parts.length == 0)
			return anyStart || text.length() == 0;
		if (anyStart == false && anyEnd == false && parts.length == 1)
			return text.equals(parts[0]);
		int pos = 0;
		int last = parts.length - 1;
		for (int i = 0; i <= last; i++) {
			String p = parts[i];
			if (i == 0 && anyStart == false) {
				if (text.startsWith(p) == false)
					return false;
				pos = p.length();
			} else if (i == last && anyEnd == false) {
				// The length check keeps the last piece from overlapping text already matched:
				// "ab*b" against "ab" fails, though "ab" ends with "b".
				return text.length() - p.length() >= pos && text.endsWith(p);
			} else {
				int x = text.indexOf(p, pos);
				if (x < 0)
					return false;
				pos = x + p.length();
			}
		}
		return true;
	}

	public String getPattern() {
		return pattern;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof StrMatch && pattern.equals(((StrMatch) o).pattern);
	}

	@Override
	public int hashCode() {
		return pattern.hashCode();
	}

	@Override
	public String toString() {
		return pattern;
	}
}
