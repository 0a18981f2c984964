package valvadex.agent.asm.weaving;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import valvadex.agent.asm.util.HookingSet;

/**
 * Hooks requested by weaving plug-ins through @Tracing methods, by internal class name. They take
 * precedence over the configured hooks.
 */
public class WeavingHookSet {
	public static Map<String, HookingSet> http = new ConcurrentHashMap<String, HookingSet>();
	public static Map<String, HookingSet> service = new ConcurrentHashMap<String, HookingSet>();

	/**
	 * The lock makes get-then-put a single step, so concurrent adds for one class share a single
	 * HookingSet. Without it, one caller's put could replace a set another caller has just added a
	 * method to.
	 */
	static void add(Map<String, HookingSet> map, String className, String method) {
		synchronized (map) {
			HookingSet set = map.get(className);
			if (set == null) {
				set = new HookingSet(className);
				map.put(className, set);
			}
			set.add(method);
		}
	}
}
