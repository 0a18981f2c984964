/*
 * Wraps the HttpcContext that RemoteCall.start gets and RemoteCall.end finishes.
 */
package valvadex.v1;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.HttpcContext;

@Weaving
public class RemoteCallCtx {
	public HttpcContext httpc;
}
