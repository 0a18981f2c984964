package valvadex.agent.trace;

import java.net.URLEncoder;

import valvadex.util.IPUtil;

/**
 * Builds the redirect target for a rejected request. "{service}" in the forward URL is replaced by
 * the URL-encoded service name and "{ip}" by the client address; without them the URL is used as
 * given.
 */
public class RejectUtil {

	public static String getRejectUrl(String forward, TraceContext ctx) {
		// Without '{' no substitution can apply, so the URL is returned unchanged.
		if (forward == null || ctx == null || forward.indexOf('{') < 0)
			return forward;
		String url = forward;
		try {
			if (url.indexOf("{service}") >= 0) {
				// A null service name becomes an empty string.
				String name = ctx.service_name == null ? "" : URLEncoder.encode(ctx.service_name, "UTF-8");
				url = url.replace("{service}", name);
			}
			if (url.indexOf("{ip}") >= 0) {
				url = url.replace("{ip}", ctx.remoteIp == 0 ? "" : IPUtil.toString(ctx.remoteIp));
			}
		} catch (Throwable t) {
			// On any failure, such as encoding, the unchanged forward URL is returned.
			return forward;
		}
		return url;
	}
}
