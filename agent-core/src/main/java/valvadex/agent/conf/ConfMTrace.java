/*
 * Holds the multi-tracing settings as static fields and reloads them from a Configure object in
 * apply, which is synchronized so that two reloads cannot interleave. apply clamps the sampling
 * rate, derives a hash from the spec string, and copies a user-agent prefix into a fixed-length
 * char array.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.HashUtil;

public class ConfMTrace {

	public static boolean mtrace_enabled = true;
	public static int mtrace_basetime = 0;
	public static boolean mtrace_alltx_enabled = false;
	public static int mtrace_rate = 10;
	public static String _trace_mtrace_poid_key = "x-wtap-po";
	public static String _trace_mtrace_caller_key = "x-wtap-mst";
	public static String _trace_mtrace_spec_key1 = "x-wtap-sp1";
	public static int mtrace_send_url_length = 250;

	public static String mtrace_spec = "";
	public static int mtrace_spec_hash = 0;

	public static boolean mtid_mtrace_enabled = true;
	public static boolean stat_mtrace_enabled = true;
	public static int stat_mtrace_max_count = 7000;
	public static boolean stat_service1_enabled = true;

	public static boolean _custom_trace_header_enabled = false;
	public static String custom_trace_header_key = null;
	/**
	 * mtrace_auto_enabled
	 * default - true
	 */
	public static boolean mtrace_auto_enabled = true;
	
	/* 
	 *	mtrace_rate 값 설정 여부
	 */
	public static boolean mtrace_rate_configured = false;

	/**
	 * final fixes only the array reference. apply overwrites the characters in place, and the
	 * array's length decides how many characters it copies.
	 */
	public final static char[] mtraceable_user_agent = "Moz".toCharArray();
	public final static int mtraceable_user_agent_len = mtraceable_user_agent.length;

	public synchronized static void apply(Configure conf) {
		mtrace_enabled = conf.getBoolean("mtrace_enabled", true);
		
		mtrace_auto_enabled	= conf.getBoolean("mtrace_auto_enabled", true);
		// Records whether the key is present at all, so a configured value of 10 can be told apart
		// from the default of 10.
		mtrace_rate_configured = conf.hasKey("mtrace_rate");
		mtrace_rate = conf.getInt("mtrace_rate", 10);
		// Clamps the rate to 0..100: 150 becomes 100 and -5 becomes 0.
		if (mtrace_rate > 100)
			mtrace_rate = 100;
		else if (mtrace_rate <= 0)
			mtrace_rate = 0;

		// Tracing of all transactions defaults to on only when the clamped rate is exactly 100.
		mtrace_alltx_enabled = conf.getBoolean("mtrace_alltx_enabled", mtrace_rate == 100);
		_trace_mtrace_poid_key = conf.getValue("mtrace_poid_key", "x-wtap-po");
		_trace_mtrace_caller_key = conf.getValue("mtrace_caller_key", "x-wtap-mst");
		_trace_mtrace_spec_key1 = conf.getValue("mtrace_spec_key", "x-wtap-sp1");
		mtrace_spec = conf.getValue("mtrace_spec", "");
		if (mtrace_spec == null || mtrace_spec.length() == 0) {
			mtrace_spec_hash = 0;
		} else {
			// Commas become underscores before hashing, so "a,b" is stored and hashed as "a_b"; an
			// empty spec gets a hash of 0.
			mtrace_spec = mtrace_spec.replace(',', '_');
			mtrace_spec_hash = HashUtil.hash(mtrace_spec);
		}

		mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", mtrace_enabled);
		stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", mtrace_enabled);
		stat_mtrace_max_count = conf.getInt("stat_mtrace_max_count", 7000);
		mtrace_basetime = conf.getInt("mtrace_basetime", 0);
		stat_service1_enabled = conf.getBoolean("stat_service1_enabled", true);

		// The value under the custum_trace_header_key spelling is used only when
		// custom_trace_header_key is not set.
		custom_trace_header_key = conf.getValue("custom_trace_header_key", conf.getValue("custum_trace_header_key"));
		_custom_trace_header_enabled = custom_trace_header_key != null && custom_trace_header_key.length() > 0;
		char[] chars = conf.getValue("mtraceable_user_agent", "Moz").toCharArray();
		// A value shorter than the array is ignored and the old characters stay. For a longer
		// value only the leading characters are copied, so "Abcdef" stores "Abc".
		if (chars.length >= (mtraceable_user_agent_len)) {
			for (int i = 0; i < mtraceable_user_agent_len; i++) {
				mtraceable_user_agent[i] = chars[i];
			}
		}

	}
}
