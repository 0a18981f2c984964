/*
 * Holds one call's state from HttpCall.start until HttpCall.end.
 */
package valvadex.weaving.v1;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.HttpcContext;

@Weaving
public class HttpCallCtx {
	public HttpcContext httpc;
}
