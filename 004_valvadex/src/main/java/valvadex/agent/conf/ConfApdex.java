package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfApdex {

	public static boolean debug_apdex_enabled = false;

	public static void apply(Configure conf) {
		debug_apdex_enabled = conf.getBoolean("debug_apdex_enabled", false);
	}
}
