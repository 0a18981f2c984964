package valvadex.agent.plugin;

import valvadex.agent.trace.HookReturn;
import valvadex.agent.trace.TraceContext;

/**
 * Runs the user plugin for the return of a trace-helper hooked method (ctx may be null); see PluginHttpServiceStart.Plugin.
 */
public class PluginTraceHelperEnd {
	/**
	 * The manifest attribute "TraceHelperEnd" names the class. Its process method must take a
	 * TraceContext and HookReturn.
	 */
	private static final PluginHttpServiceStart.Plugin plugin = new PluginHttpServiceStart.Plugin("TraceHelperEnd", TraceContext.class, HookReturn.class);

	public static void process(TraceContext ctx, HookReturn ret) {
		plugin.invoke(ctx, ret);
	}
}
