package valvadex.agent.asm.weaving;

import java.util.ArrayList;
import java.util.List;

/**
 * Names of the weaving plug-ins loaded from the instrument directory, in load order.
 */
public class WConf {
	private static final List<String> plugins = new ArrayList<String>();

	public static synchronized void loaded(String pluginName) {
		// Null and repeated names are ignored, so each plugin appears once.
		if (pluginName != null && !plugins.contains(pluginName))
			plugins.add(pluginName);
	}
}
