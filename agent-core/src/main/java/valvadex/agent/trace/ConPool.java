package valvadex.agent.trace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Live connection-pool instances by pool kind. Woven pool constructors call regist with their key;
 * instances are held weakly so a discarded pool can be collected.
 */
public class ConPool {
	/**
	 * Registrations beyond 100 live instances per key are dropped.
	 */
	private static final int MAX_PER_KEY = 100;
	private static final Map<String, List<WeakReference<Object>>> table = new HashMap<String, List<WeakReference<Object>>>();

	/**
	 * Idempotent: an instance already registered under the key is not added twice. Cleared
	 * references are dropped on the way.
	 */
	public static void regist(String key, Object pool) {
		if (key == null || pool == null)
			return;
		synchronized (table) {
			List<WeakReference<Object>> list = table.get(key);
			if (list == null) {
				list = new ArrayList<WeakReference<Object>>();
				table.put(key, list);
			}
			// Instances are compared by identity (==), not equals.
			Iterator<WeakReference<Object>> it = list.iterator();
			while (it.hasNext()) {
				Object o = it.next().get();
				if (o == null)
					it.remove();
				else if (o == pool)
					return;
			}
			// Cleared references were removed above, so the cap counts only live pools.
			if (list.size() < MAX_PER_KEY) {
				list.add(new WeakReference<Object>(pool));
			}
		}
	}

	/**
	 * A snapshot of the references under the key; empty, never null, for an unknown key.
	 */
	public static Enumeration<WeakReference<Object>> getObjectEnum(String key) {
		// Copied under the lock so callers can iterate while others register. A referent may still
		// be cleared, so get() can return null.
		synchronized (table) {
			List<WeakReference<Object>> list = table.get(key);
			if (list == null)
				return Collections.enumeration(new ArrayList<WeakReference<Object>>(0));
			return Collections.enumeration(new ArrayList<WeakReference<Object>>(list));
		}
	}
}
