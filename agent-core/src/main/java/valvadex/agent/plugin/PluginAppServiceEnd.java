package valvadex.agent.plugin;

import valvadex.agent.trace.TraceContext;

/**
 * Runs the user plugin for the end of a non-HTTP service transaction; see PluginHttpServiceStart.Plugin.
 */
public class PluginAppServiceEnd {
	/**
	 * The manifest attribute "AppServiceEnd" names the class. Its process method must take a
	 * TraceContext.
	 */
	private static final PluginHttpServiceStart.Plugin plugin = new PluginHttpServiceStart.Plugin("AppServiceEnd", TraceContext.class);

	public static void process(TraceContext ctx) {
		plugin.invoke(ctx);
	}
}
