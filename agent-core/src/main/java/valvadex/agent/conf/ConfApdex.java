package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfApdex {

	public static boolean debug_apdex_enabled = false;
	/**
	 * Satisfied up to this many ms, tolerated up to four times it.
	 */
	public static int apdex_time_t = 500;

	public static void apply(Configure conf) {
		debug_apdex_enabled = conf.getBoolean("debug_apdex_enabled", false);
		// With 500, a 1800 ms response counts as tolerated and 2100 ms does not.
		apdex_time_t = conf.getInt("apdex_time_t", 500, 1);
	}
}
