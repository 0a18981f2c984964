package valvadex.agent.plugin;

import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;

/**
 * Runs the user plugin for the entry of a trace-helper hooked method; see PluginHttpServiceStart.Plugin.
 */
public class PluginTraceHelperStart {
	/**
	 * The manifest attribute "TraceHelperStart" names the class. Its process method must take a
	 * TraceContext and HookArgs.
	 */
	private static final PluginHttpServiceStart.Plugin plugin = new PluginHttpServiceStart.Plugin("TraceHelperStart", TraceContext.class, HookArgs.class);

	public static void process(TraceContext ctx, HookArgs hook) {
		plugin.invoke(ctx, hook);
	}
}
