/*
 * Carries one started step and its context from Method.start to Method.end.
 */
package valvadex.weaving.v1;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MethodStepX;

@Weaving
public class MethodCtx {
	public TraceContext ctx;
	public MethodStepX step;
}
