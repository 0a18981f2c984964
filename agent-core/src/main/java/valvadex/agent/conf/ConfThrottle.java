/*
 * Holds the throttling settings: the active-transaction limit, how blocked and rejected requests
 * are answered, blocking detection and the Play reject targets. apply rereads every value. It also
 * rebuilds both html pages, from a file or from the message. The pages are first built at class
 * load from the default messages, so they are never null before the first apply.
 */
package valvadex.agent.conf;

import java.io.File;

import valvadex.agent.Configure;
import valvadex.util.FileUtil;
import valvadex.util.StringLinkedSet;

public class ConfThrottle {

	private static final String DEFAULT_PAGE_START = "<html><head><title>Service unavailable</title></head><body><h3>";
	private static final String DEFAULT_PAGE_END = "</h3></body></html>";

	public static boolean throttle_enabled = false;
	/**
	 * Requests beyond this many active transactions are rejected.
	 */
	public static int throttle_limit = 10000;

	/**
	 * 1 = html page, 2 = redirect to the forward url, other = plain text message.
	 */
	public static int throttle_blocked_mode = 0;
	public static int throttle_rejected_mode = 0;
	public static String throttle_blocked_message = "Access blocked";
	public static String throttle_rejected_message = "Too many requests, please try again later";
	/**
	 * Uses the default message initialised just above; static fields initialise in text order.
	 */
	public static Html throttle_blocked_html = loadHtml(null, throttle_blocked_message);
	public static Html throttle_rejected_html = loadHtml(null, throttle_rejected_message);
	public static String throttle_blocked_forward = "";
	public static String throttle_rejected_forward = "";
	public static String throttle_rejected_html_content_type = "text/html";

	public static boolean reject_event_enabled = true;

	public static boolean blocking_detect_enabled = false;
	public static int blocking_detect_time = 3000;

	public static String throttle_play2reject_classes = "";
	public static String throttle_play2reject_supers = "";
	public static String throttle_play2reject_interfaces = "";
	public static StringLinkedSet throttle_play2reject_ignore_methods = new StringLinkedSet();

	/**
	 * Page sent in html mode. The key names a file (relative to valvadex.home unless absolute); when
	 * it is unset or unreadable the page is built from the message.
	 */
	public static class Html {
		public String contents;

		public Html(String contents) {
			this.contents = contents;
		}

		public String toString() {
			return contents;
		}
	}

	public static void apply(Configure conf) {
		throttle_enabled = conf.getBoolean("throttle_enabled", false);
		throttle_limit = conf.getInt("throttle_limit", 10000);

		throttle_blocked_mode = conf.getInt("throttle_blocked_mode", 0);
		throttle_rejected_mode = conf.getInt("throttle_rejected_mode", 0);
		throttle_blocked_message = conf.getValue("throttle_blocked_message", "Access blocked");
		throttle_rejected_message = conf.getValue("throttle_rejected_message", "Too many requests, please try again later");
		// The messages must be read before these two calls, because loadHtml falls back to them
		// when the file cannot be used.
		throttle_blocked_html = loadHtml(conf.getValue("throttle_blocked_html"), throttle_blocked_message);
		throttle_rejected_html = loadHtml(conf.getValue("throttle_rejected_html"), throttle_rejected_message);
		throttle_blocked_forward = conf.getValue("throttle_blocked_forward", "");
		throttle_rejected_forward = conf.getValue("throttle_rejected_forward", "");
		throttle_rejected_html_content_type = conf.getValue("throttle_rejected_html_content_type", "text/html");

		reject_event_enabled = conf.getBoolean("reject_event_enabled", true);

		blocking_detect_enabled = conf.getBoolean("blocking_detect_enabled", false);
		blocking_detect_time = conf.getInt("blocking_detect_time", 3000);

		throttle_play2reject_classes = conf.getValue("throttle_play2reject_classes", "");
		throttle_play2reject_supers = conf.getValue("throttle_play2reject_supers", "");
		throttle_play2reject_interfaces = conf.getValue("throttle_play2reject_interfaces", "");
		// The value is split on commas, so "index,health" gives two method names.
		throttle_play2reject_ignore_methods = conf.getStringSet("throttle_play2reject_ignore_methods", "", ",");
	}

	/**
	 * Example: "busy.html" with home /opt/agent reads /opt/agent/busy.html. Null or "" skips the
	 * file and returns the start markup, the message, then the end markup.
	 */
	private static Html loadHtml(String path, String message) {
		if (path != null && path.length() > 0) {
			File f = new File(path);
			// An absolute path is used as given; only a relative one is joined to
			// Configure.getHomeDir().
			if (f.isAbsolute() == false) {
				f = new File(Configure.getHomeDir(), path);
			}
			try {
				// A missing file, an empty file and any read error all end in the built-in page;
				// file contents are decoded as UTF-8.
				if (f.canRead()) {
					byte[] b = FileUtil.readAll(f);
					if (b != null && b.length > 0) {
						return new Html(new String(b, "UTF-8"));
					}
				}
			} catch (Throwable t) {
			}
		}
		return new Html(DEFAULT_PAGE_START + message + DEFAULT_PAGE_END);
	}
}
