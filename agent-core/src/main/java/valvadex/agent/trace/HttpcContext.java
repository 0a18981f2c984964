package valvadex.agent.trace;

import valvadex.agent.trace.httpc.HttpcTraceHelper;
import valvadex.lang.step.Step;

/**
 * The stat handed from the start of an outgoing HTTP call to its end.
 */
public class HttpcContext {
	public TraceContext context;
	public Step step;
	public HookArgs hookArgs;
	public HttpcTraceHelper.IHelper helper;

	/**
	 * All four references are stored as given, with no null checks or copies.
	 */
	public HttpcContext(TraceContext context, Step step, HookArgs hookArgs, HttpcTraceHelper.IHelper helper) {
		this.context = context;
		this.step = step;
		this.hookArgs = hookArgs;
		this.helper = helper;
	}
}
