/*
 * Holds request-log settings as static fields and refreshes them from a Configure in apply. Field
 * initialisers give the values before apply runs; apply then re-reads every key with its own
 * default. When reqlog_mode is 0 most reqlog_x_ flags default on, otherwise off; only elapsed, url
 * and wcid default on in every mode. After reading, an enabled log switches ReqLogProxy to the
 * writer for the mode.
 */
package valvadex.reqlog;

import valvadex.agent.Configure;
import valvadex.util.StringUtil;

public class ReqLogConf {
	// common
	public static boolean reqlog_enabled = false;
	public static int reqlog_mode = 0;

	// reqlog.
	public static int reqlog_file_buffer_size = 8192;
	public static int reqlog_queue_size = 1000;
	public static long reqlog_faillog_interval = 10000;
	public static boolean reqlog_write_flush = true;

	public static String reqlog_base = "./reqlog";
	public static String reqlog_file = "reqlog.log";
	public static String reqlog_mount_check;

	public static boolean reqlog_clean_enabled = false;
	public static int reqlog_keep_date = 3;
	public static char reqlog_seperator = '|';

	// reqlog_flag.
	public static boolean reqlog_x_etime = true;
	public static boolean reqlog_x_elapsed = true;
	public static boolean reqlog_x_url = true;
	public static boolean reqlog_x_httphost = true;
	public static boolean reqlog_x_method = true;
	public static boolean reqlog_x_ip = true;
	public static boolean reqlog_x_wcid = true;
	public static boolean reqlog_x_status = true;
	public static boolean reqlog_x_error = true;
	public static boolean reqlog_x_errormsg = true;
	public static boolean reqlog_x_useragent = true;
	public static boolean reqlog_x_txid = true;
	public static boolean reqlog_x_custid = false;
	public static boolean reqlog_x_gtid = true;
	public static boolean reqlog_x_mtid = true;
	public static boolean reqlog_x_mdepth = true;
	public static boolean reqlog_x_httpc = true;
	public static boolean reqlog_x_sql = true;
	public static boolean reqlog_x_dbc = true;
	public static boolean reqlog_x_login = true;
	public static boolean reqlog_x_rs = true;
	/**
	 * Header, cookie and response-header names to log; null when the setting is absent or yields
	 * no tokens.
	 */
	public static String reqlog_header[];
	public static String reqlog_cookie[];
	public static String reqlog_resp_header[];
	public static int reqlog_value_limit = 200;

	// referer
	public static boolean reqlog_x_referer = true;

	public static void apply(Configure conf) {
		reqlog_enabled = conf.getBoolean("reqlog_enabled", false);

		reqlog_mode = conf.getInt("reqlog_mode", 0);

		reqlog_file_buffer_size = conf.getInt("reqlog_file_buffer_size", 8192);
		reqlog_queue_size = conf.getInt("reqlog_queue_size", 1000);
		// getInt result is widened into the long field.
		reqlog_faillog_interval = conf.getInt("reqlog_faillog_interval", 10000);
		reqlog_write_flush = conf.getBoolean("reqlog_write_flush", true);

		// Without the valvadex.home property the log base is ./reqlog.
		String home = System.getProperty("valvadex.home", ".");

		reqlog_base = conf.getValue("reqlog_base", home + "/reqlog");
		// With a pod name set, e.g. web-1, the default file is reqlog-web-1.log; without one it is
		// reqlog.log.
		String defname = Configure.POD_NAME == null ? "reqlog.log" : "reqlog-" + Configure.POD_NAME + ".log";
		reqlog_file = conf.getValue("reqlog_file", defname);
		reqlog_mount_check = conf.getValue("reqlog_mount_check");
		reqlog_keep_date = conf.getInt("reqlog_keep_date", 3);
		reqlog_clean_enabled = conf.getBoolean("reqlog_clean_enabled", false);
		reqlog_seperator = conf.getChar("reqlog_seperator", '|');

		// Mode 0 is the only mode that turns most field flags on by default; in any other mode
		// they stay off unless set explicitly.
		boolean onlyForFileMode = reqlog_mode == 0;
		reqlog_x_etime = conf.getBoolean("reqlog_x_etime", onlyForFileMode);
		reqlog_x_elapsed = conf.getBoolean("reqlog_x_elapsed", true);
		reqlog_x_url = conf.getBoolean("reqlog_x_url", true);
		reqlog_x_httphost = conf.getBoolean("reqlog_x_httphost", onlyForFileMode);
		reqlog_x_method = conf.getBoolean("reqlog_x_method", onlyForFileMode);
		reqlog_x_ip = conf.getBoolean("reqlog_x_ip", onlyForFileMode);
		reqlog_x_wcid = conf.getBoolean("reqlog_x_wcid", true);
		reqlog_x_status = conf.getBoolean("reqlog_x_status", onlyForFileMode);
		reqlog_x_error = conf.getBoolean("reqlog_x_error", onlyForFileMode);
		reqlog_x_errormsg = conf.getBoolean("reqlog_x_errormsg", onlyForFileMode);
		reqlog_x_useragent = conf.getBoolean("reqlog_x_useragent", onlyForFileMode);
		reqlog_x_txid = conf.getBoolean("reqlog_x_txid", onlyForFileMode);
		// Before apply this flag is false; once apply runs its default follows the mode like the
		// others.
		reqlog_x_custid = conf.getBoolean("reqlog_x_custid", onlyForFileMode);
		reqlog_x_gtid = conf.getBoolean("reqlog_x_gtid", onlyForFileMode);
		reqlog_x_mtid = conf.getBoolean("reqlog_x_mtid", onlyForFileMode);
		reqlog_x_mdepth = conf.getBoolean("reqlog_x_mdepth", onlyForFileMode);
		reqlog_x_dbc = conf.getBoolean("reqlog_x_dbc", onlyForFileMode);
		reqlog_x_httpc = conf.getBoolean("reqlog_x_httpc", onlyForFileMode);
		reqlog_x_sql = conf.getBoolean("reqlog_x_sql", onlyForFileMode);
		reqlog_x_login = conf.getBoolean("reqlog_x_login", onlyForFileMode);
		reqlog_x_rs = conf.getBoolean("reqlog_x_rs", onlyForFileMode);

		reqlog_header = updateReqKeys(conf, "reqlog_header");
		reqlog_cookie = updateReqKeys(conf, "reqlog_cookie");
		reqlog_resp_header = updateReqKeys(conf, "reqlog_resp_header");

		reqlog_value_limit = conf.getInt("reqlog_value_limit", 200);

		// referer
		reqlog_x_referer = conf.getBoolean("reqlog_x_referer", onlyForFileMode);

		// ReqLogProxy is switched only when logging is on; when off, whatever writer it already
		// holds stays in place.
		if (reqlog_enabled) {
			ReqLogProxy.update(reqlog_mode);

		}
	}

	/**
	 * Splits the comma-separated value; both a null and an empty token array come back as null, so
	 * callers test one case.
	 */
	private static String[] updateReqKeys(Configure conf, String key) {
		String varr[] = StringUtil.tokenizer(conf.getValue(key), ",");
		if (varr != null && varr.length > 0) {
			return varr;
		}
		return null;
	}

}
