package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfDiskUsage {

	/**
	 * Kept in the fixed apply order of Configure; no class reads a disk-usage setting yet.
	 */
	public static void apply(Configure conf) {
	}
}
