/*
 * Holds the log-sink and watch-log settings as static fields that other agent code reads directly,
 * and refreshes them from a Configure object each time apply is called. apply reads every key with
 * a default, so a key missing from the configuration resets its field to that default instead of
 * keeping the old value. Several settings use values read earlier in apply as their defaults or
 * gates, above all logsink_enabled, so the order of the reads matters. Tags come from a JSON
 * string that becomes a list of name/value pairs, and parsing is skipped when the string has not
 * changed.
 */
package valvadex.agent.conf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.org.json.JSONObject;

public class ConfLogSink {
	// logsink
	public static boolean watchlog_enabled = false;
	public static long watchlog_check_interval = 2 * 1000L;
	public static int watchlog_read_count = 8;
	public static int watchlog_send_count = 1;
	public static int watchlog_buffer_size = 128 * 1024;

	public static boolean logsink_enabled = false;
	/**
	 * These initializers copy logsink_enabled once, when the class loads, so they all start false;
	 * after that only apply sets them.
	 */
	public static boolean logsink_stdout_enabled = logsink_enabled;
	public static boolean logsink_stderr_enabled = logsink_enabled;
	public static boolean logsink_logback_enabled = logsink_enabled;
	public static boolean logsink_log4j_enabled = logsink_enabled;
	public static boolean logsink_tomcat_enabled = logsink_enabled;
	public static boolean logsink_custom_enabled = logsink_enabled;
	public static boolean logsink_logapi_enabled = logsink_enabled;
	public static int logsink_queue_size = 1000;
	public static boolean debug_logsink_enabled = false;
	public static int logsink_line_size = 512;
	public static int debug_logsink_line_limit = 0;

	public static boolean logsink_zip_enabled = true;
	public static int logsink_max_buffer_size = 64 * 1024;
	public static int logsink_max_wait_time = 2000;
	public static int logsink_zip_min_size = 100;
	public static boolean debug_logsink_zip_enabled = false;
	public static String logsink_zip_libpath;

	/**
	 * Each entry is a two-element array of tag name and value text; apply assigns a new list
	 * instead of changing this one, so a reader holding the old reference still sees a complete
	 * list.
	 */
	public static List<String[]> logsink_tags = new ArrayList<String[]>();
	public static boolean _has_logsink_tags_ = false;
	/**
	 * The last tags string that was parsed, kept so identical input is not parsed again.
	 */
	private static String logsink_tags_str = "";

	public static boolean _zip_real_enabled;
	public static int logsink_zip_defer_time = 30000;

	public static String logsink_category_log4j = "AppLog";
	public static String logsink_category_logback = "AppLog";
	public static String logsink_category_custom = "AppLog";
	public static String logsink_category_stderr = "AppStdErr";
	public static String logsink_category_stdout = "AppStdOut";
	public static String logsink_category_tomcat = "AppServer";

	public static boolean logsink_rt_enabled = false;

	public static boolean logsink_rt_dbc_ok_enabled = logsink_rt_enabled;
	public static boolean logsink_rt_dbc_error_enabled = logsink_rt_enabled;
	public static boolean logsink_rt_httpc_ok_enabled = logsink_rt_enabled;
	public static boolean logsink_rt_httpc_error_enabled = logsink_rt_enabled;
	public static boolean logsink_rt_socket_enabled = logsink_rt_enabled;

	public static long logsink_rt_error_interval = 5000L;
	public static long logsink_rt_ok_interval = 30000L;

	public static boolean logsink_trace_enabled = false;
	public static boolean logsink_trace_txid_enabled = true;

	public static boolean logsink_trace_login_enabled = false;
	public static boolean logsink_trace_httphost_enabled = false;

	public static void apply(Configure conf) {
		watchlog_enabled = conf.getBoolean("watchlog_enabled", false);
		watchlog_check_interval = conf.getLong("watchlog_check_interval", 2000);
		watchlog_read_count = conf.getInt("watchlog_read_count", 4);
		// Any count below 1, such as 0 or -3, is raised to 1.
		if (watchlog_read_count < 1)
			watchlog_read_count = 1;
		watchlog_send_count = conf.getInt("watchlog_send_count", 1);
		watchlog_buffer_size = conf.getInt("watchlog_buffer_size", 128 * 1024);

		logsink_enabled = conf.getBoolean("logsink_enabled", false);

		// Each source flag uses logsink_enabled only as its default and is not gated by it, so
		// logsink_stdout_enabled=true sets this flag true even while logsink_enabled is false.
		logsink_stdout_enabled = conf.getBoolean("logsink_stdout_enabled", logsink_enabled);
		logsink_stderr_enabled = conf.getBoolean("logsink_stderr_enabled", logsink_enabled);
		logsink_logback_enabled = conf.getBoolean("logsink_logback_enabled", logsink_enabled);
		logsink_log4j_enabled = conf.getBoolean("logsink_log4j_enabled", logsink_enabled);
		logsink_tomcat_enabled = conf.getBoolean("logsink_tomcat_enabled", logsink_enabled);
		logsink_custom_enabled = conf.getBoolean("logsink_custom_enabled", logsink_enabled);
		logsink_logapi_enabled = conf.getBoolean("logsink_logapi_enabled", logsink_enabled);

		logsink_queue_size = conf.getInt("logsink_queue_size", 1000);

		logsink_line_size = conf.getInt("logsink_line_size", 512);

		debug_logsink_enabled = conf.getBoolean("debug_logsink_enabled", false);
		debug_logsink_line_limit = conf.getInt("debug_logsink_line_limit", 0);

		// Unlike the source flags, compression is ANDed with logsink_enabled, so this stays false
		// while logsink_enabled is false, whatever logsink_zip_enabled says.
		logsink_zip_enabled = logsink_enabled && conf.getBoolean("logsink_zip_enabled", true);
		logsink_max_buffer_size = conf.getInt("logsink_max_buffer_size", 64 * 1024);
		logsink_max_wait_time = conf.getInt("logsink_max_wait_time", 2000);
		logsink_zip_min_size = conf.getInt("logsink_zip_min_size", 100);
		debug_logsink_zip_enabled = conf.getBoolean("debug_logsink_zip_enabled", false);
		logsink_zip_libpath = conf.getValue("logsink_zip_libpath");
		logsink_zip_defer_time = conf.getInt("logsink_zip_defer_time", 30000);

		logsink_category_log4j = conf.getValue("logsink_category_log4j", "AppLog");
		logsink_category_logback = conf.getValue("logsink_category_logback", "AppLog");
		logsink_category_custom = conf.getValue("logsink_category_custom", "AppLog");

		logsink_category_stdout = conf.getValue("logsink_category_stdout", "AppStdOut");
		logsink_category_stderr = conf.getValue("logsink_category_stderr", "AppStdErr");

		logsink_category_tomcat = conf.getValue("logsink_category_tomcat", "AppServer");

		parseLogSinkTags(conf);

		// logsink_rt_enabled has to be read first because each specific rt flag takes it as its
		// default; every rt flag is also ANDed with logsink_enabled, so
		// logsink_rt_dbc_ok_enabled=true alone still gives false while logsink_enabled is false.
		logsink_rt_enabled = logsink_enabled && conf.getBoolean("logsink_rt_enabled", false);
		logsink_rt_dbc_ok_enabled = logsink_enabled && conf.getBoolean("logsink_rt_dbc_ok_enabled", logsink_rt_enabled);
		logsink_rt_dbc_error_enabled = logsink_enabled
				&& conf.getBoolean("logsink_rt_dbc_error_enabled", logsink_rt_enabled);
		logsink_rt_httpc_ok_enabled = logsink_enabled
				&& conf.getBoolean("logsink_rt_httpc_ok_enabled", logsink_rt_enabled);
		logsink_rt_httpc_error_enabled = logsink_enabled
				&& conf.getBoolean("logsink_rt_httpc_error_enabled", logsink_rt_enabled);
		logsink_rt_socket_enabled = logsink_enabled && conf.getBoolean("logsink_rt_socket_enabled", logsink_rt_enabled);

		logsink_rt_error_interval = conf.getLong("logsink_rt_error_interval", 5000L);
		logsink_rt_ok_interval = conf.getLong("logsink_rt_ok_interval", 30000L);

		logsink_trace_txid_enabled = conf.getBoolean("logsink_trace_txid_enabled", true);
		logsink_trace_login_enabled = conf.getBoolean("logsink_trace_login_enabled", false);
		logsink_trace_httphost_enabled = conf.getBoolean("logsink_trace_httphost_enabled", false);

		// The default for logsink_trace_enabled follows logtag_txid_enabled: when that key is true
		// and logsink_trace_enabled is not set, tracing is on. An explicit logsink_trace_enabled
		// value wins in both branches.
		if (conf.getBoolean("logtag_txid_enabled", false)) {
			logsink_trace_enabled = conf.getBoolean("logsink_trace_enabled", true);
		} else {
			logsink_trace_enabled = conf.getBoolean("logsink_trace_enabled", false);
		}
	}

	/**
	 * Updates logsink_tags from the JSON object stored under the logsink_tags key. A missing or
	 * empty value clears the tags, and an unchanged string returns early and keeps the current
	 * list. Otherwise each key whose opt value is non-null becomes a pair holding that value's
	 * toString, so {"env":"prod","zone":1} gives [env, prod] and [zone, 1].
	 */
	private static void parseLogSinkTags(Configure conf) {
		String tags = conf.getValue("logsink_tags");
		if (tags == null || tags.length() == 0) {
			_has_logsink_tags_ = false;
			logsink_tags_str = "";
			// A new list is assigned only when the old one has entries, so an already empty list
			// is kept as it is.
			if (logsink_tags.size() > 0) {
				logsink_tags = new ArrayList<String[]>();
			}

		} else {
			if (tags.equals(logsink_tags_str)) {
				return;
			}
			// The string is cached before parsing, so input that makes the parse throw is not
			// parsed again on later calls.
			logsink_tags_str = tags;
			List<String[]> out = new ArrayList<String[]>();
			try {
				JSONObject obj = new JSONObject(logsink_tags_str);
				Iterator itr = obj.keys();
				while (itr.hasNext()) {
					String key = (String) itr.next();
					Object value = obj.opt(key);
					if (value != null) {
						out.add(new String[] { key, value.toString() });
					}
				}
			} catch (Throwable t) {
			}
			// If parsing threw part-way, out holds only the pairs added before the failure, and
			// the flag reflects that count.
			logsink_tags = out;
			_has_logsink_tags_ = (out.size() > 0);
		}

	}

}
