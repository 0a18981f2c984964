/*
 * Forwards messages to the agent's Logger, either plain, with an id, or through its yellow and red
 * variants.
 */
package valvadex.v1;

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
