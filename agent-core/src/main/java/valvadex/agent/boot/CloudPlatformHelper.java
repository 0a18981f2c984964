package valvadex.agent.boot;

import valvadex.agent.counter.task.csp.KicCheck;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.TextValue;

/**
 * Adds the cloud platform to the boot info before it is sent.
 */
public class CloudPlatformHelper {

	/**
	 * Set by KicCheck once the cloud metadata endpoint has answered.
	 */
	public static boolean HAS_CHECKED = false;

	/**
	 * A null info is ignored. "csp" is added only when KicCheck.isKic() is true; otherwise the
	 * pack is left unchanged.
	 */
	public static void update(ParamPack info) {
		if (info == null)
			return;
		if (KicCheck.isKic()) {
			info.put("csp", new TextValue("KIC"));
		}
	}
}
