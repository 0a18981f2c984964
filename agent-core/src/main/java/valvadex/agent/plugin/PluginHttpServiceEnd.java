package valvadex.agent.plugin;

import valvadex.agent.trace.TraceContext;

/**
 * Runs the user plugin for the end of an HTTP transaction, before it is unregistered; see PluginHttpServiceStart.Plugin.
 */
public class PluginHttpServiceEnd {
	/**
	 * The manifest attribute "HttpServiceEnd" names the class. Its process method takes a
	 * TraceContext, request and response.
	 */
	private static final PluginHttpServiceStart.Plugin plugin = new PluginHttpServiceStart.Plugin("HttpServiceEnd", TraceContext.class, Object.class, Object.class);

	public static void process(TraceContext ctx, Object req, Object res) {
		plugin.invoke(ctx, req, res);
	}
}
