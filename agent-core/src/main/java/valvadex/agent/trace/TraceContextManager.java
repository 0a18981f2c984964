/*
 * Tracks live trace contexts in two places: a static map keyed by txid for lookup from any thread,
 * and a ThreadLocal for the current thread's context. Each start variant must be paired with its
 * end variant on the same thread, because end clears only the calling thread's local. The async
 * variants also keep currentTraceId, so a thread with no context can adopt the latest open async
 * transaction through getCurrentAsyncContext. asyncFlag is a separate per-thread marker.
 */
package valvadex.agent.trace;

import java.util.Enumeration;

import valvadex.agent.conf.ConfDebug;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.LongEnumer;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.LongKeyMap;

public class TraceContextManager {
	private static LongKeyMap<TraceContext> entry = new LongKeyMap<TraceContext>();
	private static ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();
	private static long currentTraceId = 0;

	public static LongEnumer keys() {
		return entry.keys();
	}

	public static int size() {
		return entry.size();
	}

	public static Enumeration<TraceContext> getContextEnumeration() {
		return entry.values();
	}

	/**
	 * Copies every context into a new map keyed by txid and refreshes currentElapsed for each one.
	 * An error during iteration returns whatever was collected so far.
	 */
	public static LongKeyLinkedMap<TraceContext> getContextList() {
		LongKeyLinkedMap<TraceContext> out = new LongKeyLinkedMap<TraceContext>();
		try {
			Enumeration<TraceContext> tr = entry.values();
			while (tr.hasMoreElements()) {
				TraceContext ctx = tr.nextElement();
				if (ctx != null) {
					ctx.currentElapsed = ctx.getElapsedTime();
					out.put(ctx.txid, ctx);
				}
			}
		} catch (Exception e) {
		}
		return out;
	}

	/**
	 * Scans linearly for a context whose thread has the given id. Any exception ends the scan and
	 * returns null.
	 */
	public static TraceContext findThread(long threadid) {
		try {
			Enumeration<TraceContext> en = entry.values();
			while (en.hasMoreElements()) {
				TraceContext ctx = en.nextElement();
				if (ctx != null) {
					if (ctx.thread.getId() == threadid) {
						return ctx;
					}
				}
			}
		} catch (Throwable e) {
		}
		return null;
	}

	public static TraceContext getContext(long key) {
		return entry.get(key);
	}

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static long getCurrentTraceId() {
		return currentTraceId;
	}

	/**
	 * Prefers this thread's own open context. Otherwise it adopts the context of currentTraceId if
	 * that context is still open, binding it to this thread and repointing ctx.thread. A closed
	 * context is never returned.
	 */
	public static TraceContext getCurrentAsyncContext() {
		TraceContext ctx = local.get();
		if (ctx != null && ctx.closed == false) {
			return ctx;
		}
		if (currentTraceId == 0) {
			return null;
		}
		ctx = entry.get(currentTraceId);
		if (ctx != null && ctx.closed == false) {
			local.set(ctx);
			ctx.thread = Thread.currentThread();
			if (ConfDebug.debug_async_thread_enabled) {
				debug(ctx);
			}
			return ctx;
		}
		return null;
	}

	/**
	 * Adds a profile step naming the thread that adopted the context, timed at the context's
	 * current elapsed time.
	 */
	private static void debug(TraceContext ctx) {
		MessageStep p = new MessageStep();
		p.start_time = ctx.getElapsedTime();
		p.hash = HashUtil.hash("AsyncCtx");
		DataTextAgent.MESSAGE.add(p.hash, "AsyncCtx");
		p.desc = ctx.thread.getId() + " " + ctx.thread.getName();

		ctx.profile.add(p);

	}

	public static void start(TraceContext o) {
		local.set(o);
		entry.put(o.txid, o);
	}

	public static void end(long txid) {
		local.set(null);
		entry.remove(txid);
	}

	/*
	 * batch용 생성과 종료 함수. 트랜젝션 아이디가 없으면 생성하고, thread local에 설정.
	 */

	public static void startBatch(TraceContext o) {
		// The id is assigned before registering so the context is never stored under key 0.
		if (o.txid == 0) {
			o.txid = KeyGen.next();
		}
		local.set(o);
		entry.put(o.txid, o);
	}

	public static void endBatch(long txid) {
		local.set(null);
		entry.remove(txid);
	}

	public static void startAsync(TraceContext o) {
		currentTraceId = o.txid;
		local.set(o);
		entry.put(o.txid, o);
	}

	/**
	 * Unbinds this thread but leaves the context in the map and points currentTraceId at it, so
	 * another thread can adopt it.
	 */
	public static void endLocalThreading(TraceContext ctx) {
		local.set(null);
		currentTraceId = ctx.txid;
	}

	/**
	 * currentTraceId is cleared only if it still points to this transaction, so a newer async
	 * transaction's id survives.
	 */
	public static void endAsync(long txid) {
		local.set(null);
		entry.remove(txid);
		if (currentTraceId == txid)
			currentTraceId = 0;
	}

	/**
	 * Returns null when this thread has no context.
	 */
	public static Step[] getTxProfile(int max) {
		TraceContext ctx = getLocalContext();
		if (ctx == null)
			return null;
		return ctx.profile.getLastSteps(max);
	}

	/**
	 * Binds the context to this thread only; it is not added to the map.
	 */
	public static void attach(TraceContext ctx) {
		local.set(ctx);
	}

	public static void detach() {
		local.set(null);
	}

	private static ThreadLocal<Object> asyncFlag = new ThreadLocal<Object>();

	public static boolean isAsyncRun() {
		return asyncFlag.get() != null;
	}

	public static void closeAsync() {
		asyncFlag.set(null);
	}

	/**
	 * Any non-null value marks the thread, since isAsyncRun tests only for null.
	 */
	public static void openAsync() {
		asyncFlag.set("");
	}
}
