package valvadex.agent.counter.collection;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import valvadex.agent.Logger;

/**
 * Instances of the configured collection-holder classes; each woven constructor registers its
 * object at every return. Objects are keyed by identity (their own hashCode is never called, as
 * it may walk a collection) and held weakly; the table is capped and collected entries are
 * dropped when the cap is reached.
 */
public class CollectionHolder {
	private static final int MAX = 10000;
	private static final Map<Integer, WeakReference<Object>> holders = new HashMap<Integer, WeakReference<Object>>();
	private static final Set<String> classes = new HashSet<String>();

	public static void regist(Object holder) {
		if (holder == null)
			return;
		// Different objects can share an identity hash; the later one then replaces the earlier
		// entry.
		Integer key = System.identityHashCode(holder);
		synchronized (holders) {
			WeakReference<Object> ref = holders.get(key);
			// A constructor registers at every return, so the same live object arrives repeatedly
			// and is skipped.
			if (ref != null && ref.get() == holder)
				return;
			// At the cap, cleared references are purged first; if the table is still full, the new
			// holder is not recorded.
			if (holders.size() >= MAX) {
				Iterator<WeakReference<Object>> it = holders.values().iterator();
				while (it.hasNext()) {
					if (it.next().get() == null)
						it.remove();
				}
				if (holders.size() >= MAX)
					return;
			}
			holders.put(key, new WeakReference<Object>(holder));
			// Logged only the first time each class is seen.
			if (classes.add(holder.getClass().getName()))
				Logger.println("COLLECTION", "holder " + holder.getClass().getName());
		}
	}
}
