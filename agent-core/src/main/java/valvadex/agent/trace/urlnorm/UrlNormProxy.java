package valvadex.agent.trace.urlnorm;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;

/**
 * URL pattern normalisation. Patterns from trace_normalize_urls (comma or line separated) name
 * every URI with the same number of segments whose literal segments are equal; a "{...}" segment
 * matches any one segment, so "/user/{id}/view" names "/user/77/view". Without a matching
 * pattern, and when trace_auto_normalize_enabled, all-digit and UUID segments after the base
 * context become "{id}" and "{uuid}". The same String instance comes back when nothing changed.
 */
public class UrlNormProxy {
	private static Configure conf = Configure.getInstance();

	/**
	 * Volatile because RebuildUrlNormScheduler swaps in whole new arrays. Each call reads the
	 * field once and works on that snapshot.
	 */
	static volatile Pattern[] service = build(conf.trace_normalize_urls);
	static volatile Pattern[] httpc = build(conf.trace_httpc_normalize_urls);

	public static String normalize(String uri) {
		// The base context only counts when _is_trace_auto_normalize_base_context is set.
		String base = conf._is_trace_auto_normalize_base_context ? conf.trace_auto_normalize_base_context : null;
		return normalize(base, uri, service, conf.trace_auto_normalize_enabled);
	}

	/**
	 * The context path is never rewritten by the automatic rule.
	 */
	public static String normalize(String contextPath, String uri) {
		return normalize(contextPath, uri, service, conf.trace_auto_normalize_enabled);
	}

	/**
	 * Outgoing-call URLs: trace_httpc_normalize_prefix, then trace_httpc_normalize_urls; no
	 * automatic rule.
	 */
	public static String normalizeHttpc(String url) {
		if (url == null || conf.trace_httpc_normalize_enabled == false)
			return url;
		String s = URLPrefixProxy.normalize(url, conf.trace_httpc_normalize_prefix);
		// This is an identity check. URLPrefixProxy returns the same instance when no prefix
		// applies, so a different object means a prefix rule matched.
		if (s != url)
			return s;
		return normalize(null, url, httpc, false);
	}

	private static String normalize(String base, String uri, Pattern[] patterns, boolean auto) {
		if (uri == null || uri.length() == 0)
			return uri;
		// Empty segments vanish, so "/a//b/" and "a/b" both split to {a, b}.
		String[] seg = split(uri);
		// The first matching pattern wins, so configuration order decides between overlapping
		// patterns.
		for (int i = 0; i < patterns.length; i++) {
			if (patterns[i].match(seg))
				return patterns[i].text;
		}
		if (auto == false)
			return uri;
		int from = 0;
		// A base of "/" or shorter is ignored. Otherwise its segment count is skipped: base
		// "/shop/v1" gives from = 2.
		if (base != null && base.length() > 1 && uri.startsWith(base)) {
			from = split(base).length;
		}
		// sb stays null until a segment is replaced, so an unchanged uri comes back as the same
		// instance.
		StringBuilder sb = null;
		for (int i = from; i < seg.length; i++) {
			String r = isNumber(seg[i]) ? "{id}" : isUUID(seg[i]) ? "{uuid}" : null;
			if (r != null) {
				if (sb == null)
					sb = new StringBuilder(uri.length());
				seg[i] = r;
			}
		}
		if (sb == null)
			return uri;
		// The result is rebuilt from segments, so it always starts with '/' and doubled slashes
		// collapse: "a//7" gives "/a/{id}".
		for (int i = 0; i < seg.length; i++) {
			sb.append('/').append(seg[i]);
		}
		// Only the trailing slash is carried over from the original text.
		if (uri.endsWith("/"))
			sb.append('/');
		return sb.toString();
	}

	static Pattern[] build(String text) {
		List<Pattern> list = new ArrayList<Pattern>();
		if (text != null) {
			String[] items = text.split("[,\\n\\r]");
			for (int i = 0; i < items.length; i++) {
				String p = items[i].trim();
				// Blank items from ",," or CRLF are dropped. Items without '{' are dropped too, so
				// literal URLs never become patterns.
				if (p.length() > 0 && p.indexOf('{') >= 0)
					list.add(new Pattern(p));
			}
		}
		// Never null: null text gives an empty array.
		return list.toArray(new Pattern[list.size()]);
	}

	private static String[] split(String uri) {
		List<String> out = new ArrayList<String>();
		int start = 0;
		int len = uri.length();
		// i == len flushes the last segment.
		for (int i = 0; i <= len; i++) {
			if (i == len || uri.charAt(i) == '/') {
				if (i > start)
					out.add(uri.substring(start, i));
				start = i + 1;
			}
		}
		return out.toArray(new String[out.size()]);
	}

	private static boolean isNumber(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9')
				return false;
		}
		// The empty string is not a number.
		return s.length() > 0;
	}

	private static boolean isUUID(String s) {
		// Layout is 8-4-4-4-12, with hyphens at 8, 13, 18 and 23 and hex digits elsewhere. Both
		// letter cases pass.
		if (s.length() != 36)
			return false;
		for (int i = 0; i < 36; i++) {
			char c = s.charAt(i);
			if (i == 8 || i == 13 || i == 18 || i == 23) {
				if (c != '-')
					return false;
			} else if (Character.digit(c, 16) < 0) {
				return false;
			}
		}
		return true;
	}

	static class Pattern {
		final String text;
		final String[] seg;

		Pattern(String text) {
			this.text = text;
			this.seg = split(text);
		}

		boolean match(String[] uri) {
			if (uri.length != seg.length)
				return false;
			for (int i = 0; i < seg.length; i++) {
				String p = seg[i];
				// A segment is a placeholder only if it starts with "{" and ends with "}", so
				// "{id}.json" is compared literally.
				if (p.startsWith("{") && p.endsWith("}"))
					continue;
				// Literal segments compare case-sensitively.
				if (p.equals(uri[i]) == false)
					return false;
			}
			return true;
		}
	}
}
