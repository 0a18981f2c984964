/*
 * Holds the profile compression settings and reloads them from a Configure object in apply, which
 * is synchronized and resets each field to its default when its key is absent.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfProfile {
	public static boolean profile_zip_enabled = false;
	public static int profile_zip_queue_size = 1000;
	public static int profile_zip_max_wait_time = 1000;

	public static int profile_zip_max_buffer_size = 1024 * 1024;
	public static int profile_zip_min_size = 100;

	public static boolean debug_profile_zip_enabled = false;
	public static int debug_profile_zip_interval = 5000;

	public synchronized static void apply(Configure conf) {
		profile_zip_enabled = conf.getBoolean("profile_zip_enabled", false);
		profile_zip_queue_size = conf.getInt("profile_zip_queue_size", 1000);
		profile_zip_max_wait_time = conf.getInt("profile_zip_max_wait_time", 1000);
		profile_zip_max_buffer_size = conf.getInt("profile_zip_max_buffer_size", 1024 * 1024);
		profile_zip_min_size = conf.getInt("profile_zip_min_size", 100);

		// The debug flag and its interval are read on their own, whatever profile_zip_enabled is.
		debug_profile_zip_enabled = conf.getBoolean("debug_profile_zip_enabled", false);
		debug_profile_zip_interval = conf.getInt("debug_profile_zip_interval", 5000);

	}
}
