package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfCollection {

	/**
	 * Never null: ConfHook hashes it into the hook signature.
	 */
	public static String collection_nonstatic_holders = "";

	public static void apply(Configure conf) {
		// The empty default keeps the value hashable when the key is absent.
		collection_nonstatic_holders = conf.getValue("collection_nonstatic_holders", "");
	}
}
