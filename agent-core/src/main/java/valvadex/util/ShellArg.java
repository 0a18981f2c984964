package valvadex.util;

/**
 * Command-line options: "-key value1 value2" and bare flags such as "-debug".
 */
public class ShellArg {

	private final String[] args;

	public ShellArg(String[] args) {
		this.args = args == null ? new String[0] : args;
	}

	public boolean hasKey(String key) {
		return indexOf(key) >= 0;
	}

	/** First value after key, or null. */
	public String get(String key) {
		return value(key, 1);
	}

	/** Second value after key, or null. */
	public String get2(String key) {
		return value(key, 2);
	}

	private String value(String key, int n) {
		int x = indexOf(key);
		if (x < 0)
			return null;
		for (int i = x + 1; i <= x + n; i++) {
			// A token starting with "-" counts as the next key. So "-key -flag" gives null, and a
			// value such as -5 also reads as missing.
			if (i >= args.length || args[i].startsWith("-"))
				return null;
		}
		// For "-port 80 81", get gives "80" and get2 gives "81".
		return args[x + n];
	}

	private int indexOf(String key) {
		for (int i = 0; i < args.length; i++) {
			// When a key repeats, its first occurrence is the one used.
			if (args[i].equals(key))
				return i;
		}
		return -1;
	}
}
