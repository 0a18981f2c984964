/*
 * Static shortcuts to the agent's Configure values by key, with defaults, plus registration of
 * callbacks run when configuration changes.
 */
package valvadex.weaving.v1;

import valvadex.agent.Configure;
import valvadex.agent.api.weaving.Weaving;
import valvadex.lang.conf.ConfObserver;

@Weaving
public class ValvadexConf {
	static Configure conf = Configure.getInstance();
	public static String get(String key) {
		return conf.getValue(key);
	}
	public static String get(String key, String def) {
		return conf.getValue(key, def);
	}

	public static boolean getBoolean(String key, boolean def) {
		return conf.getBoolean(key, def);
	}

	public static int getInt(String key, int def) {
		return conf.getInt(key, def);
	}

	public static long getLong(String key, long def) {
		return conf.getLong(key, def);
	}

	public static float getFloat(String key, float def) {
		return conf.getFloat(key, def);
	}
	
	/**
	 * The id is prefixed with valvadex.v1. before registering, and a null callback is ignored.
	 */
	public static void onModified(String id, Runnable r) {
		if(r!=null)
			ConfObserver.add("valvadex.v1." + id, r);
	}
	

}
