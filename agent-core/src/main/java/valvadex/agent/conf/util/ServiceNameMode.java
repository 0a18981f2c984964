package valvadex.agent.conf.util;

/**
 * service_name_mode values: 0 full (keep the given name), 1 class, 2 method, 3 first argument,
 * 4 argument at service_name_index.
 */
public class ServiceNameMode {

	private static final String UNKNOWN = "unknown";

	public static int getMode(String name) {
		if (name == null)
			return 0;
		// Trimmed and case-insensitive. "arg" and "string" are aliases, and null or an unknown
		// name means 0.
		name = name.trim().toLowerCase();
		if ("class".equals(name))
			return 1;
		if ("method".equals(name))
			return 2;
		if ("arg".equals(name) || "string".equals(name))
			return 3;
		if ("index".equals(name))
			return 4;
		return 0;
	}

	/**
	 * The first String argument, else the first non-null argument as text.
	 */
	public static String getFirstString(Object[] args) {
		if (args == null)
			return UNKNOWN;
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof String)
				return (String) args[i];
		}
		// Reached only when no argument is a String; nulls are skipped. For example, (null, 5)
		// gives "5".
		for (int i = 0; i < args.length; i++) {
			if (args[i] != null)
				return toString(args[i]);
		}
		return UNKNOWN;
	}

	public static String getIndex(int index, Object[] args) {
		// An out-of-range index or a null argument gives "unknown" instead of throwing.
		if (args == null || index < 0 || index >= args.length || args[index] == null)
			return UNKNOWN;
		return toString(args[index]);
	}

	private static String toString(Object o) {
		try {
			String s = o.toString();
			// A toString that returns null or throws also gives "unknown".
			return s == null ? UNKNOWN : s;
		} catch (Throwable t) {
			return UNKNOWN;
		}
	}
}
