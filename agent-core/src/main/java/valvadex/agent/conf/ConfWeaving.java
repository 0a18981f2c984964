package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.StringLinkedSet;

public class ConfWeaving {

	/**
	 * Name of the embedded plug-in /weaving/valvadex-v1.jar that fills the application API
	 * (valvadex.v1).
	 */
	public static final String WEAVING_VALVADEX_API_PLUGIN = "valvadex-v1";
	/**
	 * Name of the embedded master plug-in /weaving/valvadex-weaving-v1.jar (valvadex.weaving.v1),
	 * woven into the helper classes of other plug-ins.
	 */
	public static final String WEAVING_VALVADEX_WEAVING_API_PLUGIN = "valvadex-weaving-v1";

	/**
	 * Gives "valvadex-weaving-v1,valvadex-v1,akka,jakarta,rx".
	 */
	private static final String DEFAULT_RESERVED = WEAVING_VALVADEX_WEAVING_API_PLUGIN + ","
			+ WEAVING_VALVADEX_API_PLUGIN + ",akka,jakarta,rx";

	/**
	 * Load plug-in jars from ${valvadex.home}/instrument.
	 */
	public static boolean weaving_plugin_enabled = true;
	/**
	 * Names of the plug-ins embedded in the agent jar as /weaving/<name>.jar.
	 */
	public static StringLinkedSet weaving_reserved = new Configure(false).getStringSet("weaving_reserved", DEFAULT_RESERVED, ",");

	public static void apply(Configure conf) {
		weaving_plugin_enabled = conf.getBoolean("weaving_plugin_enabled", true);
		// DEFAULT_RESERVED applies only when the key is absent. A configured list is read in its
		// place, so it has to name the embedded plug-ins itself.
		weaving_reserved = conf.getStringSet("weaving_reserved", DEFAULT_RESERVED, ",");
	}
}
