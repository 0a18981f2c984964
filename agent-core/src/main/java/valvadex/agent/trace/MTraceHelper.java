/*
 * Decides whether a transaction gets a nonzero multi-trace id. It applies an optional user-agent
 * prefix check, then issues an id either every time or by sampling at a rate that
 * updateMtraceAutoRate may scale with throughput.
 */
package valvadex.agent.trace;

import valvadex.agent.conf.ConfMTrace;
import valvadex.util.KeyGen;

public class MTraceHelper {
	protected static int mtrace_real_rate = ConfMTrace.mtrace_rate;

	public static void updateMtraceAutoRate(float tps) {
		if (ConfMTrace.mtrace_rate_configured == false) {
			if (tps < 500) {
				mtrace_real_rate = ConfMTrace.mtrace_rate;
			} else {
				// Example: a rate of 5 at 1500 tps gives 5 * (1500 / 500) = 15.
				mtrace_real_rate = (int) (ConfMTrace.mtrace_rate * (tps / 500.f));
			}
		} else {
			mtrace_real_rate = ConfMTrace.mtrace_rate;
		}
	}

	public static long createId(String userAgent) {
		if (ConfMTrace.mtrace_auto_enabled) {
			if (isMtraceable(userAgent)) {
				if (ConfMTrace.mtrace_alltx_enabled) {
					return KeyGen.next();
				} else {
					long next = KeyGen.next();
					// Takes a 0..99 bucket from the key; for example, 123456 gives 1234 % 100 =
					// 34, kept only if the rate exceeds 34; otherwise 0 means no id.
					if (Math.abs((next / 100) % 100) < mtrace_real_rate) {
						return next;
					}
				}
			}
		} else {
			if (ConfMTrace.mtrace_alltx_enabled) {
				return KeyGen.next();
			} else {
				long next = KeyGen.next();
				if (Math.abs((next / 100) % 100) < mtrace_real_rate) {
					return next;
				}
			}
		}
		return 0;
	}

	public static boolean isMtraceable(String ua) {
		if (ua == null || ua.length() < 3) {
			return false;
		}
		for (int i = 0; i < 3; i++) {
			// Assumes mtraceable_user_agent has at least three entries.
			if (ua.charAt(i) != ConfMTrace.mtraceable_user_agent[i]) {
				return false;
			}
		}
		return true;
	}
}
