package valvadex.agent.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

/**
 * Entry points woven into task and thread classes: a task's run/call attaches the transaction
 * captured in its CTX_FIELD, and Thread.start is noted on the starting transaction.
 */
public class TraceFutureTask {
	/**
	 * Name of the TraceContext field added to woven task classes.
	 */
	public static final String CTX_FIELD = "_valvadex_ctx_";

	/**
	 * Hash of the "THREAD START" text, computed on first use; 0 means not yet computed.
	 */
	private static int THREAD_START;

	/**
	 * Attaches only a transaction that is still open; a task carrying none, or one that has
	 * ended, clears a stale binding left on a pooled thread.
	 */
	public static void attach(TraceContext ctx) {
		try {
			// The identity check rejects a context that was removed from the registry or replaced
			// under the same txid.
			if (ctx != null && ctx.closed == false && TraceContextManager.getContext(ctx.txid) == ctx) {
				TraceContextManager.attach(ctx);
				return;
			}
			TraceContext cur = TraceContextManager.getLocalContext();
			if (cur != null && (cur.closed || TraceContextManager.getContext(cur.txid) != cur)) {
				TraceContextManager.detach();
			}
		} catch (Throwable t) {
		}
	}

	public static void startThread(Thread t) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			// Only starts made from a thread that already has a transaction are noted; other
			// starts leave no step.
			if (ctx == null || t == null)
				return;
			if (THREAD_START == 0) {
				THREAD_START = HashUtil.hash("THREAD START");
				DataTextAgent.MESSAGE.add(THREAD_START, "THREAD START");
			}
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = THREAD_START;
			step.desc = t.getName() + " (id=" + t.getId() + ")";
			ctx.profile.add(step);
		} catch (Throwable e) {
		}
	}
}
