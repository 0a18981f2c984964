package valvadex.agent.proxy;

import valvadex.agent.Logger;
import valvadex.agent.trace.TraceContext;

public class HttpTraceFactory {
	private static final String HTTP_TRACE = "valvadex.xtra.http.HttpTrace";

	/**
	 * Used when the servlet-side module cannot be loaded: requests are still counted, under the
	 * name TraceMain falls back to, and rejections write nothing.
	 */
	public final static IHttpTrace dummy = new IHttpTrace() {
		public void start(TraceContext ctx, Object req, Object res) {
		}

		public void end(TraceContext ctx, Object req, Object res) {
		}

		// With the dummy, every parameter and header reads as absent.
		public String getParameter(Object req, String key) {
			return null;
		}

		public String getHeader(Object req, String key) {
			return null;
		}

		public void rejectHtml(Object res, String html) {
		}

		public void rejectUrl(Object res, String url) {
		}

		public void rejectText(Object res, String text) {
		}
	};

	/**
	 * The module is loaded beside the given (web application) loader so the servlet classes
	 * resolve; any Throwable falls back to the dummy.
	 */
	public static IHttpTrace create(ClassLoader parent) {
		try {
			// A null loader means the agent jar does not carry the http module.
			ClassLoader loader = LoaderManager.getHttpLoader(parent);
			if (loader == null)
				return dummy;
			Class<?> c = Class.forName(HTTP_TRACE, true, loader);
			return (IHttpTrace) c.newInstance();
		} catch (Throwable e) {
			Logger.println("A402", 10, "fail to create", e);
		}
		return dummy;
	}
}
