package valvadex.agent.proxy;

import valvadex.agent.trace.PrePost;
import valvadex.agent.trace.TraceContext;

/**
 * Play-side half of HTTP tracing, loaded beside the application's Play classes.
 */
public interface IPlay2Trace {
	public void start(TraceContext ctx, Object req);

	public Object end(TraceContext ctx, Object result, PrePost prePost);

	/**
	 * Each reject returns the value to respond with. The dummy returns null.
	 */
	public Object rejectHtml(String html);

	public Object rejectUrl(String url);

	public Object rejectText(String message);
}
