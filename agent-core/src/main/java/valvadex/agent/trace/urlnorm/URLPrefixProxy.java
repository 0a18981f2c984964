package valvadex.agent.trace.urlnorm;

import valvadex.agent.Configure;

/**
 * Prefix rules (trace_normalize_prefix): a URI that starts with a listed prefix and goes on past
 * it is named by the prefix followed by "*", so "/static/" turns "/static/js/a.js" into
 * "/static/*". The same String instance comes back when no prefix applies.
 */
public class URLPrefixProxy {
	private static Configure conf = Configure.getInstance();

	public static String normalize(String uri) {
		return normalize(uri, conf.trace_normalize_prefix);
	}

	static String normalize(String uri, String[] prefixes) {
		if (uri == null || prefixes == null)
			return uri;
		// The first matching prefix in array order wins.
		for (int i = 0; i < prefixes.length; i++) {
			String p = prefixes[i];
			// The uri must be strictly longer than the prefix, so "/static/" itself stays as is.
			// Null and empty entries are skipped.
			if (p != null && p.length() > 0 && uri.length() > p.length() && uri.startsWith(p)) {
				return p + "*";
			}
		}
		return uri;
	}
}
