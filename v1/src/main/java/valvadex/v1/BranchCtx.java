/*
 * A TraceCtx subtype that also carries a second TraceContext in pctx.
 */
package valvadex.v1;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;

@Weaving 
public class BranchCtx extends TraceCtx {
	public TraceContext pctx;
}
