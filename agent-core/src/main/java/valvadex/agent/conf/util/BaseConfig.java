package valvadex.agent.conf.util;

import java.util.Properties;

/**
 * Central settings received from the configuration server. Configure merges them under the local
 * file and reloads when filetime changes.
 */
public class BaseConfig {

	public static long filetime = 0;
	/**
	 * Null while there are no central settings.
	 */
	public static Properties property = null;

	/**
	 * Base entries first, then the local ones, so a local setting wins. The argument is not
	 * changed.
	 */
	public static Properties create(Properties local) {
		Properties out = new Properties();
		// Read once so a concurrent update cannot swap it between the null check and putAll.
		Properties base = property;
		if (base != null) {
			out.putAll(base);
		}
		if (local != null) {
			out.putAll(local);
		}
		return out;
	}

	static synchronized void update(Properties p) {
		property = p;
		long now = System.currentTimeMillis();
		// filetime always increases, even if the clock stands still or goes back. For example,
		// filetime 1000 and now 1000 give 1001, so every update is seen as a change.
		filetime = now > filetime ? now : filetime + 1;
	}
}
