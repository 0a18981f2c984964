/*
 * A TraceCtx subtype that also carries a second TraceContext, pctx.
 */
package valvadex.weaving.v1;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;

@Weaving
public class BranchCtx extends TraceCtx {
	public TraceContext pctx;
}
