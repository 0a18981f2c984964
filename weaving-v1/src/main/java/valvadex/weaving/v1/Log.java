/*
 * Static pass-throughs: each method forwards its arguments unchanged to the Logger method of the
 * same name.
 */
package valvadex.weaving.v1;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.Weaving;

@Weaving
public class Log {
	public static void println(String id, String message) {
		Logger.println(id, message);
	}

	public static void println(String message) {
		Logger.println(message);
	}

	public static void yellow(String message) {
		Logger.yellow(message);
	}

	public static void red(String message) {
		Logger.red(message);

	}
}
