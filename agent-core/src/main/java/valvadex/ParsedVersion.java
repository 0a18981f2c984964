/*
 * Parses version text into major, minor, revision and build parts. parse splits off the build
 * after the first space, and setVersion splits the rest on the '.' and '_' delimiters passed to
 * StringUtil.tokenizer. For example, "1.8_191 b12" gives tokens 1, 8 and 191 with build "b12". Any
 * exception during parsing makes parse return null.
 */
package valvadex;

import valvadex.util.CastUtil;
import valvadex.util.StringUtil;

public class ParsedVersion {
	public int major, minor;

	public String revision;

	public String build;

	public String toString() {
		return major + "." + minor + "_" + revision + " " + build;
	}

	public static ParsedVersion parse(String v) {
		try {
			ParsedVersion pv = new ParsedVersion();
			v = StringUtil.trimEmpty(v);

			int x = v.indexOf(' ');
			// A space at index 0 is not treated as a separator, so the whole string goes to
			// setVersion.
			if (x > 0) {
				setVersion(pv, v.substring(0, x).trim());
				pv.build = v.substring(x + 1).trim();
			} else {
				setVersion(pv, v);
			}
			return pv;
        } catch (Exception e){
			return null;
		}
	}

	private static void setVersion(ParsedVersion pv, String version) {
		String[] tokens = StringUtil.tokenizer(version, "._");
		pv.major = toInt(tokens, 0);
		pv.minor = toInt(tokens, 1);
		pv.revision = tokens.length > 2 ? tokens[2] : null;
	}

	/**
	 * Missing positions read as 0, so an input with a single token leaves minor at 0.
	 */
	private static int toInt(String[] tokens, int i) {
		if (i < tokens.length)
			return CastUtil.cint(tokens[i]);
		else
			return 0;
	}

}
