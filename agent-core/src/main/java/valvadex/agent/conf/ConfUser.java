/*
 * Reads the real-time user tracking settings on each apply. When the resulting mode text differs
 * from the last one seen, it leaves that text in log. describe builds the text only from the
 * enabled switch, the trace type with its key, and the maximum count. A change to just the cookie
 * limits or domain therefore sets no log.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfUser {

	public static boolean wclient_enabled = true;
	public static int wclient_max_count = 10000;
	/**
	 * How a client is identified: 1 remote IP, 2 VALVADEX cookie (IP as fallback), 3 request header
	 * wclient_header_key, 4 cookie wclient_jsession_key; other values count no users.
	 */
	public static int wclient_trace_type = 2;
	public static String wclient_jsession_key = "JSESSIONID";
	public static String wclient_header_key = "";
	public static int wclient_cookie_limit = 2048;
	/**
	 * Field initialisers run in order, so this starts at 2048; apply later defaults it to the
	 * freshly read wclient_cookie_limit.
	 */
	public static int trace_user_cookie_limit = wclient_cookie_limit;
	public static String wclient_cookie_domain = "";
	public static boolean _has_wclient_cookie_domain = false;

	/**
	 * Line describing a changed user-tracking setting, printed once by RealtimeUser and then
	 * cleared.
	 */
	public static String log;
	private static String last_mode = null;

	public static void apply(Configure conf) {
		wclient_enabled = conf.getBoolean("wclient_enabled", true);
		wclient_max_count = conf.getInt("wclient_max_count", 10000);
		wclient_trace_type = conf.getInt("wclient_trace_type", 2);
		wclient_jsession_key = conf.getValue("wclient_jsession_key", "JSESSIONID");
		wclient_header_key = conf.getValue("wclient_header_key", "");
		wclient_cookie_limit = conf.getInt("wclient_cookie_limit", 2048);
		trace_user_cookie_limit = conf.getInt("trace_user_cookie_limit", wclient_cookie_limit);
		wclient_cookie_domain = conf.getValue("wclient_cookie_domain", "");
		_has_wclient_cookie_domain = wclient_cookie_domain.length() > 0;

		String mode = describe();
		// last_mode starts null, so the first apply always sets log.
		if (mode.equals(last_mode) == false) {
			last_mode = mode;
			log = mode;
		}
	}

	private static String describe() {
		StringBuilder sb = new StringBuilder("Realtime user ");
		if (wclient_enabled == false) {
			return sb.append("disabled").toString();
		}
		switch (wclient_trace_type) {
		case 1:
			sb.append("by remote IP");
			break;
		case 2:
			sb.append("by cookie VALVADEX");
			break;
		case 3:
			sb.append("by header ").append(wclient_header_key);
			break;
		case 4:
			sb.append("by cookie ").append(wclient_jsession_key);
			break;
		default:
			// Example: type 7 with max 10000 gives "Realtime user not traced
			// (wclient_trace_type=7), max=10000". A disabled client returns before the max is
			// added.
			sb.append("not traced (wclient_trace_type=").append(wclient_trace_type).append(")");
			break;
		}
		return sb.append(", max=").append(wclient_max_count).toString();
	}
}
