package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfVersion {

	/**
	 * 1 selects the first HTTP-call step layout; any other value the second.
	 */
	public static int trace_httpc_version = 2;

	public static void apply(Configure conf) {
		// A missing key gives 2, the second layout.
		trace_httpc_version = conf.getInt("trace_httpc_version", 2);
	}
}
