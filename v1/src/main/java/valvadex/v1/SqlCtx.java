/*
 * Holds a TraceContext together with one SqlStepX profile step.
 */
package valvadex.v1;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;

@Weaving 
public class SqlCtx { 
	public TraceContext ctx;
	public SqlStepX step;
}
