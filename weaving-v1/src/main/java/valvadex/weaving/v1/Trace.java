/*
 * Exposes the agent's transaction tracing as static calls: it starts and ends transactions, adds
 * message steps to a context, and carries a context across threads. context() wraps the current
 * context in a TraceCtx. The run and func wrappers re-attach that TraceCtx on whatever thread
 * executes them. A context can also be parked in TxTrace.txTraceMap under a caller key with
 * attach(key, ctx) and claimed later by detach(key) or link(key). complete() moves ending the
 * transaction onto a CompletableFuture.
 */
package valvadex.weaving.v1;

import java.lang.ref.WeakReference;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Function;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.agent.trace.TraceMain;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

@Weaving
public class Trace {

	/**
	 * With a null ctx the task is returned unwrapped, so nothing is attached when it runs;
	 * otherwise the context stays bound on its own thread after the task, because detaching there
	 * would strip it from the thread running the transaction.
	 */
	public static Runnable run(TraceCtx ctx, Runnable f) {
		if (ctx == null) {
			return f;
		} else {
			return new Runnable() {
				public void run() {
					attach(ctx);
					try {
						f.run();
					} finally {
						// 컨텍스트를 시작한 스레드가 아닌 경우에만 detach 한다.
						if (ctx.ctx.thread != Thread.currentThread()) {
							detach();
						}
					}
				}
			};
		}
	}

	public static Runnable run(Runnable f) {
		// The context is captured now, at wrap time, not when the task later runs.
		return run(context(), f);
	}

	public static <T, R> Function<? super T, R> func(TraceCtx ctx, Function<? super T, R> org) {
		if (ctx == null) {
			return org;
		} else {
			return new Function<T, R>() {
				public R apply(T t) {
					attach(ctx);
					try {
						return org.apply(t);
					} finally {
						// 컨텍스트를 시작한 스레드가 아닌 경우에만 detach 한다.
						if (ctx.ctx.thread != Thread.currentThread()) {
							detach();
						}
					}
				}
			};
		}
	}

	public static <T, R> Function<? super T, R> func(Function<? super T, R> org) {
		return func(context(), org);

	}

	public static TraceCtx detach(Object key) {
		if(key==null)
			return null;
		// remove() makes each parked context claimable once; a missing key or a weak reference
		// already cleared yields null.
		WeakReference<TraceContext> ref = TxTrace.txTraceMap.remove(key);
		if(ref==null)
			return null;
		TraceContext org = ref.get();
		if (org == null)
			return null;
		TraceCtx ctx = new TraceCtx();
		ctx.ctx = org;
		return ctx;
	}

	/**
	 * Unlike detach(key), the claimed context is attached straight to the current thread instead
	 * of being returned.
	 */
	public static void link(Object key) {
		if(key==null)
			return;
		WeakReference<TraceContext> ref = TxTrace.txTraceMap.remove(key);
		if(ref!=null)
			TraceContextManager.attach(ref.get());		
	}

	public static void attach(Object key, TraceCtx ctx) {
		if(key==null || ctx==null)
			return;
		// Only a weak reference is parked, so the map alone does not keep the context alive.
		TxTrace.txTraceMap.put(key, new WeakReference<TraceContext>(ctx.ctx));
	}

	public static long txid() {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			return ctx.txid;
		}
		return 0;
	}

	public static long mtid() {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			return ctx.mtid;
		}
		return 0;
	}

	/**
	 * Returns null when the thread has no context; context(long) does the same but looks the
	 * context up by id instead of by thread.
	 */
	public static TraceCtx context() {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			TraceHttpc.setRatedMtraceKey(ctx);
			TraceCtx tctx = new TraceCtx();
			tctx.ctx = ctx;
			return tctx;
		}
		return null;
	}

	public static TraceCtx context(long ctxId) {
		TraceContext ctx = TraceContextManager.getContext(ctxId);
		if (ctx != null) {
			TraceHttpc.setRatedMtraceKey(ctx);
			TraceCtx tctx = new TraceCtx();
			tctx.ctx = ctx;
			return tctx;
		}
		return null;
	}

	public static void detach() {
		TraceContextManager.detach();
	}

	public static void attach(TraceCtx tctx) {
		if (tctx != null)
			TraceContextManager.attach(tctx.ctx);
	}

	/**
	 * The title is stored once under its hash in DataTextAgent.MESSAGE and the step keeps only the
	 * hash; start_time is the context's elapsed time at the call, while elapsed comes from the
	 * caller. Nothing is recorded without a context on this thread.
	 */
	public static void step(String title, String message, int elapsed, int value) {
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

	public static void step(TraceCtx tctx, String title, String message, int elapsed, int value) {
		if (tctx != null) {
			TraceContext ctx = tctx.ctx;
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

	public static TraceCtx start(String name) {
		TraceContext ctx = TxTrace.startTx(name);
		if (ctx == null)
			return null;
		TraceCtx trx = new TraceCtx();
		trx.ctx = ctx;
		return trx;
	}

	public static void end(TraceCtx tctx, Throwable thr) {
		if (tctx != null)
			TxTrace.endTx(tctx.ctx, thr);
	}

	/**
	 * Detaches the context from the calling thread and marks it closed, then ends the transaction,
	 * with any failure, when c completes; the result is the whenComplete stage, not c. A null
	 * future or no current context returns c unchanged.
	 */
	public static <T> CompletableFuture<T> complete(CompletableFuture<T> c) {
		if (c == null) {
			return c;
		}
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return c;
		}
		TraceContextManager.detach();
		ctx.closed = true;
		BiConsumer<T, Throwable> b = new BiConsumer<T, Throwable>() {
			@Override
			public void accept(T t, Throwable thr) {
				ctx.closed = false;
				TxTrace.endTx(ctx, thr);
			}
		};
		return c.whenComplete(b);
	}

	public static void exception(Throwable thr) {
		TraceMain.exception(thr);
	}
}
