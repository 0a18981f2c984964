/*
 * Holds the logging settings as static fields, which apply(Configure) overwrites from the
 * configuration using the same defaults as the initializers. isIgnoreLog then tests ids against
 * the ignore set loaded there.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.StringLinkedSet;

public class ConfLog {
	/**
	 * Default is relative to the valvadex.home system property, or the working directory if it is
	 * unset.
	 */
	public static String log_root = System.getProperty("valvadex.home", ".") + "/logs";
	public static String log_name = "valvadex";

	public static boolean log_rotation_enabled = true;
	public static boolean log_oname_enabled=true;
	public static int log_keep_days = 7;
	/**
	 * Replaced on each apply by getStringSet with a null default and "," separator; isIgnoreLog
	 * calls contains on it directly.
	 */
	private static StringLinkedSet log_ignore_set = new StringLinkedSet();
	public static String heapdump_root = System.getProperty("valvadex.home", ".") + "/dump";

	public static void apply(Configure conf) {
		log_root = conf.getValue("log_root", System.getProperty("valvadex.home", ".") + "/logs");
		log_name = conf.getValue("log_name", "valvadex");
		log_rotation_enabled = conf.getBoolean("log_rotation_enabled", true);
	    log_keep_days = conf.getInt("log_keep_days", 7);
		log_ignore_set = conf.getStringSet("log_ignore_set", null, ",");
		log_oname_enabled = conf.getBoolean("log_oname_enabled", true);
		heapdump_root = conf.getValue("heapdump_root", System.getProperty("valvadex.home", ".") + "/dump");
	}

	

	/**
	 * Exact membership test against the ignore set loaded by the last apply.
	 */
	public static boolean isIgnoreLog(String id) {
		return log_ignore_set.contains(id);
	}

}
