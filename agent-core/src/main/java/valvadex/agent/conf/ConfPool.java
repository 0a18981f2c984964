/*
 * Reads the counter pool switch on each apply; it is on by default.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfPool {

	public static boolean counter_pool_enabled = true;

	public static void apply(Configure conf) {
		counter_pool_enabled = conf.getBoolean("counter_pool_enabled", true);
	}
}
