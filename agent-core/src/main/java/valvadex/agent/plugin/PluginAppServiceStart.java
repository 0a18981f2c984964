package valvadex.agent.plugin;

import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;

/**
 * Runs the user plugin for the start of a non-HTTP service transaction (hook may be null); see PluginHttpServiceStart.Plugin.
 */
public class PluginAppServiceStart {
	/**
	 * The manifest attribute "AppServiceStart" names the class. Its process method must take a
	 * TraceContext and HookArgs.
	 */
	private static final PluginHttpServiceStart.Plugin plugin = new PluginHttpServiceStart.Plugin("AppServiceStart", TraceContext.class, HookArgs.class);

	public static void process(TraceContext ctx, HookArgs hook) {
		plugin.invoke(ctx, hook);
	}
}
