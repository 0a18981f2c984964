/*
 * Wraps the HttpcContext returned when an HTTP call starts.
 */
package valvadex.v1;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.HttpcContext;

@Weaving
public class HttpCallCtx {
	public HttpcContext httpc;

}
