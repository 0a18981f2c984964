/*
 * Reads two debug switches, one for events and one for async threads, on each apply; both stay off
 * unless the configuration sets them.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfDebug {

	public static boolean debug_event_enabled = false;
	public static boolean debug_async_thread_enabled = false;

	public static void apply(Configure conf) {
		debug_event_enabled = conf.getBoolean("debug_event_enabled", false);
		debug_async_thread_enabled = conf.getBoolean("debug_async_thread_enabled", false);
	}
}
