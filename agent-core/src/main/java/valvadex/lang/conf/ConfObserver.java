package valvadex.lang.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named listeners run after each configuration reload. A later add under the same name replaces
 * the earlier listener; listeners run in the order their names were first added.
 */
public class ConfObserver {

	/**
	 * Kept in first-insertion order; putting an existing name again replaces its listener but
	 * keeps its original position.
	 */
	private static final Map<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

	public static synchronized void add(String name, Runnable r) {
		observers.put(name, r);
	}

	public static void run() {
		// A copy, so listeners may add observers while they run.
		List<Runnable> list;
		synchronized (ConfObserver.class) {
			list = new ArrayList<Runnable>(observers.values());
		}
		for (int i = 0; i < list.size(); i++) {
			// A failing listener is printed and skipped, so the listeners after it still run.
			try {
				list.get(i).run();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
