package valvadex.agent.trace;

import valvadex.agent.Logger;
import valvadex.util.HashUtil;
import valvadex.util.IntLinkedSet;

/**
 * Logs, once per distinct call stack, where an automatic transaction was opened, so the entry
 * points that should be hooked as services can be found.
 */
public class AutoServiceStartAnalyzer {
	/**
	 * Holds at most 1000 stack hashes.
	 */
	private static IntLinkedSet seen = new IntLinkedSet().setMax(1000);

	public static void put(String classMethod, String stack) {
		try {
			// Distinct stacks whose hashes collide are logged only once.
			int key = HashUtil.hash(classMethod + "\n" + stack);
			synchronized (seen) {
				if (seen.contains(key))
					return;
				seen.put(key);
			}
			// Logged outside the lock. Any error is swallowed so the traced call is not disturbed.
			Logger.println("A151", "auto transaction " + classMethod + " started at\n" + stack);
		} catch (Throwable t) {
		}
	}
}
