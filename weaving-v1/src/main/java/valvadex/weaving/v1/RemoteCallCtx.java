/*
 * Holds one call's state from RemoteCall.start until RemoteCall.end.
 */
package valvadex.weaving.v1;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.HttpcContext;

@Weaving
public class RemoteCallCtx {
	public HttpcContext httpc;
}
