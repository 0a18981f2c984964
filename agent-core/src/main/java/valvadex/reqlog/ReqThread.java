/*
 * Receives each TraceContext that ReqLogProxy.put forwards for request logging.
 */
package valvadex.reqlog;

import valvadex.agent.trace.TraceContext;

public interface ReqThread {
	public void add(TraceContext ctx);
}
