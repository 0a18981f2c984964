package valvadex.lang;

import java.util.HashMap;
import java.util.Map;

/**
 * Display names of child-task type codes, keyed by the one-byte code. The code that hooks a
 * child-task type registers its label here.
 */
public class ChildTypes {
	/**
	 * Keys are boxed Byte, so a lookup must pass a Byte; an Integer key finds nothing.
	 */
	public static final Map<Byte, String> values = new HashMap<Byte, String>();
}
