package valvadex.agent.trace;

import valvadex.agent.Configure;

/**
 * Bind values of one prepared statement, by 1-based JDBC index. Values are kept as text cut to
 * profile_sql_param_length; indexes above sql_param_max are ignored.
 */
public class SqlParameter {
	private static Configure conf = Configure.getInstance();

	private String[] values = new String[8];
	private int count;

	public SqlParameter() {
	}

	public void put(int index, Object value) {
		if (index < 1 || index > conf.sql_param_max)
			return;
		if (index > values.length) {
			// The array grows to at least the index, doubling when possible, but never past
			// sql_param_max. E.g. length 8, index 9 and max 20 give 16.
			String[] n = new String[Math.min(conf.sql_param_max, Math.max(index, values.length * 2))];
			System.arraycopy(values, 0, n, 0, values.length);
			values = n;
		}
		values[index - 1] = toText(value);
		// count is the highest index set, so unset indexes below it print as empty.
		if (index > count)
			count = index;
	}

	/**
	 * Only the used slots are nulled. The array keeps its grown size.
	 */
	public void clear() {
		for (int i = 0; i < count; i++)
			values[i] = null;
		count = 0;
	}

	/**
	 * The values in index order joined by sql_param_separator; strings are quoted, unset
	 * indexes are empty.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0)
				sb.append(conf.sql_param_separator);
			if (values[i] != null)
				sb.append(values[i]);
		}
		return sb.toString();
	}

	private static String toText(Object value) {
		// null is printed unquoted, so it differs from the string 'null'.
		if (value == null)
			return "null";
		String s = value.toString();
		int max = conf.profile_sql_param_length;
		// The value is cut before quoting, e.g. max 3 and "abcdef" give 'abc...'.
		if (max > 0 && s.length() > max)
			s = s.substring(0, max) + "...";
		if (value instanceof String || value instanceof Character)
			return "'" + s + "'";
		return s;
	}
}
