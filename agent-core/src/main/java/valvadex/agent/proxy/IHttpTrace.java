package valvadex.agent.proxy;

import valvadex.agent.trace.TraceContext;

/**
 * Servlet-side half of HTTP tracing, loaded beside the web application's servlet classes.
 */
public interface IHttpTrace {
	/**
	 * Requests and responses are typed Object here. The classes behind them are visible only to
	 * the module's loader.
	 */
	public void start(TraceContext ctx, Object req, Object res);

	public void end(TraceContext ctx, Object req, Object res);

	public String getParameter(Object req, String key);

	public String getHeader(Object req, String key);

	public void rejectHtml(Object res, String html);

	public void rejectUrl(Object res, String url);

	public void rejectText(Object res, String text);
}
