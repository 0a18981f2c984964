/*
 * Holds the last-seen pattern texts and reset counter, read from Configure at class load, and
 * compares them with the current values on each call. The service and httpc pattern arrays are
 * rebuilt independently, and a changed reset counter rebuilds both. Because the method is
 * synchronized, overlapping calls cannot interleave their compare and store.
 */
package valvadex.agent.trace.urlnorm;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.CompareUtil;

/**
 * Called every counter tick: rebuilds the normalisation patterns when their configuration or
 * trace_normalize_urls_reset has changed, and does nothing otherwise.
 */
public class RebuildUrlNormScheduler {
	private static Configure conf = Configure.getInstance();

	private static String last_urls = conf.trace_normalize_urls;
	private static String last_httpc_urls = conf.trace_httpc_normalize_urls;
	private static int last_reset = conf.trace_normalize_urls_reset;

	public static synchronized void checkBuildScanOrReset() {
		String urls = conf.trace_normalize_urls;
		String httpcUrls = conf.trace_httpc_normalize_urls;
		int reset = conf.trace_normalize_urls_reset;
		boolean changed = reset != last_reset || !CompareUtil.equals(urls, last_urls);
		if (changed) {
			UrlNormProxy.service = UrlNormProxy.build(urls);
			Logger.println("A152", "url normalize patterns rebuilt: " + UrlNormProxy.service.length);
		}
		if (reset != last_reset || !CompareUtil.equals(httpcUrls, last_httpc_urls)) {
			UrlNormProxy.httpc = UrlNormProxy.build(httpcUrls);
		}
		// Stored only after both checks, so the httpc check still compares against the previous
		// reset value.
		last_urls = urls;
		last_httpc_urls = httpcUrls;
		last_reset = reset;
	}
}
