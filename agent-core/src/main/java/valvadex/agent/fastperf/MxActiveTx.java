/*
 * Counts the open trace contexts and sorts each into one of three slices, using the context's own
 * yellow and red elapsed-time limits, then puts the total and the three slice counts in the pack.
 */
package valvadex.agent.fastperf;

import java.util.Enumeration;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.TagCountPack;

class MxActiveTx {

	static void active_tx(TagCountPack p) {
		int tot = 0;
		int[] slice = new int[3];
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			if (ctx == null || ctx.closed) {
				continue;
			}
			int elapsed = ctx.getElapsedTime();
			// Example: with yellow 3000, red 8000 and elapsed 5000, the context lands in slice[1].
			if (elapsed < ctx.trace_active_transaction_yellow_time) {
				slice[0]++;
			} else if (elapsed < ctx.trace_active_transaction_red_time) {
				slice[1]++;
			} else {
				slice[2]++;
			}
			tot++;
		}

		p.put("actx", tot);
		p.put("act0", slice[0]);
		p.put("act3", slice[1]);
		p.put("act8", slice[2]);
	}

}
