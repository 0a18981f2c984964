/*
 * Holds the statistics settings and reloads them from a Configure object in apply. Every enable
 * flag except debug_stat_enabled is ANDed with conf.enabled, so a false master switch turns them
 * all off whatever their own keys say. The max counts and the version are read without that check.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfStat {

	public static boolean stat_domain_enabled = false;
	public static int stat_domain_max_count = 5000;
	public static boolean stat_login_enabled = false;
	public static int stat_login_max_count = 5000;
	public static boolean stat_referer_enabled = false;
	public static int stat_referer_max_count = 5000;
	public static int stat_tx_max_count = 10000;
	public static int stat_sql_max_count = 5000;
	public static int stat_httpc_max_count = 5000;
	public static int stat_error_max_count = 5000;
	public static int stat_useragent_max_count = 500;

	public static boolean stat_enabled = true;
	public static boolean stat_ip_enabled = true;
	public static boolean stat_useragent_enabled = true;
	public static boolean debug_stat_enabled = false;
	public static byte stat_service_version = 4;

	public static void apply(Configure conf) {
		// These flags are opt-in: they default to false even when conf.enabled is true.
		stat_domain_enabled = conf.enabled && conf.getBoolean("stat_domain_enabled", false);
		stat_domain_max_count = conf.getInt("stat_domain_max_count", 5000);
		stat_login_enabled = conf.enabled && conf.getBoolean("stat_login_enabled", false);
		stat_login_max_count = conf.getInt("stat_login_max_count", 5000);
		stat_referer_enabled = conf.enabled && conf.getBoolean("stat_referer_enabled", false);
		stat_referer_max_count = conf.getInt("stat_referer_max_count", 5000);
		stat_tx_max_count = conf.getInt("stat_tx_max_count", 10000);
		stat_sql_max_count = conf.getInt("stat_sql_max_count", 5000);
		stat_httpc_max_count = conf.getInt("stat_httpc_max_count", 5000);
		stat_error_max_count = conf.getInt("stat_error_max_count", 5000);
		stat_useragent_max_count = conf.getInt("stat_useragent_max_count", 500);
		// These default to true, so while conf.enabled is true they stay on unless their own keys
		// are set to false.
		stat_enabled = conf.enabled && conf.getBoolean("stat_enabled", true);
		stat_ip_enabled = conf.enabled && conf.getBoolean("stat_ip_enabled", true);
		stat_useragent_enabled = conf.enabled && conf.getBoolean("stat_useragent_enabled", true);
		debug_stat_enabled = conf.getBoolean("debug_stat_enabled", false);
		// The int is narrowed to a byte, so values outside -128..127 wrap: 300 becomes 44.
		stat_service_version = (byte) conf.getInt("stat_service_version", 4);


	}
}
