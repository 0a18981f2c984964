/*
 * Static facade over the thread-local TraceContext. Callers can read a transaction key, move a
 * context between threads with jump and set, and append MessageStep entries to a context's
 * profile. start and end delegate an HTTP service trace to TraceMain.
 */
package valvadex;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceMain;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

public class TRACE {

	public static class TrKey {
		public long mtid;
		public int mdepth;
		public long txid;
	}
    public static Object get() {
        return TraceContextManager.getLocalContext();
    }

	/**
	 * When no context is attached, mtid, mdepth and txid all keep their default value of 0.
	 */
	public static TrKey getTrKey() {
		TrKey trid = new TrKey();
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			trid.mtid = ctx.mtid;
			trid.mdepth = ctx.mdepth;
			trid.txid = ctx.txid;
		}
		return trid;
	}
    
	/**
	 * Detaches the current thread's context and returns it, so another thread can re-attach it
	 * with set.
	 */
	public static Object jump() {
		TraceContext ctx = TraceContextManager.getLocalContext();
		TraceContextManager.detach();
		return ctx;
	}

	/**
	 * ctxObj must be a TraceContext, such as one from get or jump. A null argument throws
	 * NullPointerException at the thread assignment. The thread field is updated before attach so
	 * the context refers to the thread now running it.
	 */
	public static void set(Object ctxObj) {
		TraceContext ctx = (TraceContext) ctxObj;
		ctx.thread = Thread.currentThread();
		TraceContextManager.attach(ctx);
	}

	/**
	 * Does nothing when no context is attached. start_time is the context's elapsed time at this
	 * call, and the title is registered in DataTextAgent.MESSAGE under the same hash that the step
	 * stores.
	 */
	public static void profile(String title, String message, int elapsed, int value) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = HashUtil.hash(title);
			DataTextAgent.MESSAGE.add(step.hash, title);
			step.time = elapsed;
			step.value = value;
			step.desc = message;
			ctx.profile.add(step);
		}
	}

	/**
	 * Works on an explicit context, for example one returned by jump, so the caller's thread needs
	 * no attached context.
	 */
	public static void profile(Object ctxObj, String title, String message, int elapsed, int value) {
		if (ctxObj != null) {
			TraceContext ctx = (TraceContext) ctxObj;
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = HashUtil.hash(title);
			DataTextAgent.MESSAGE.add(step.hash, title);
			step.time = elapsed;
			step.value = value;
			step.desc = message;
			ctx.profile.add(step);
		}
	}

	public static Object start(Object req, Object res) {
		return TraceMain.startHttpService(req, res);
	}

	public static void end(Object stat, Throwable thr) {
		TraceMain.endHttpService(stat, thr);
	}

}
