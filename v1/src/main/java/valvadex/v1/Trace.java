/*
 * Static facade over the agent's trace context. context() wraps the current TraceContext in a
 * TraceCtx, and run/func build wrappers that attach that captured context around a Runnable or
 * Function on whatever thread executes them. attach(key, ctx) parks a context under an arbitrary
 * key, and detach(key) or link(key) later take it out once. start/end open and close transactions,
 * step adds message steps to a context's profile, and complete moves the end of the current
 * transaction onto a CompletableFuture's completion.
 */
package valvadex.v1;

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
	 * With a null ctx, f is returned unwrapped. The wrapper detaches afterwards only when it runs
	 * on a thread other than the one recorded in the context, so running it on the originating
	 * thread leaves that thread's context attached.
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
						if (ctx.ctx.thread != Thread.currentThread()) {
							detach();
						}
					}
				}
			};
		}
	}

	/**
	 * The context is captured now, when the wrapper is built, not when it later runs; with no
	 * current context f comes back unchanged.
	 */
	public static Runnable run(Runnable f) {
		return run(context(), f);
	}

	/**
	 * Same attach and conditional detach rules as run, applied around org.apply.
	 */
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

	/**
	 * The entry is removed, so each key yields its context at most once; null comes back for a
	 * null key, an unknown key, or a context already cleared by the garbage collector.
	 */
	public static TraceCtx detach(Object key) {
		if (key == null)
			return null;
		WeakReference<TraceContext> ref = TxTrace.txTraceMap.remove(key);
		if (ref == null)
			return null;
		TraceContext org = ref.get();
		if (org == null)
			return null;
		TraceCtx ctx = new TraceCtx();
		ctx.ctx = org;
		return ctx;
	}

	/**
	 * Like detach(key), but the stored context is attached directly instead of returned, and the
	 * entry is removed.
	 */
	public static void link(Object key) {
		if (key == null)
			return;
		WeakReference<TraceContext> ref = TxTrace.txTraceMap.remove(key);
		if (ref != null) {
			TraceContextManager.attach(ref.get());
		}
	}

	public static void attach(Object key, TraceCtx ctx) {
		if (key == null)
			return;
		if (ctx == null)
			return;
		// Only a weak reference is stored, so the map does not keep the context alive; a collected
		// context makes detach(key) return null.
		TxTrace.txTraceMap.put(key, new WeakReference<TraceContext>(ctx.ctx));
	}

	/**
	 * 0 means there is no current context; mtid() follows the same rule.
	 */
	public static long txid() {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null)
			return ctx.txid;
		else
			return 0;
	}

	public static long mtid() {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null)
			return ctx.mtid;
		else
			return 0;
	}

	/**
	 * TraceHttpc.setRatedMtraceKey is called on the context before it is wrapped; null means no
	 * current context.
	 */
	public static TraceCtx context() {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			TraceHttpc.setRatedMtraceKey(ctx);
			TraceCtx tctx = new TraceCtx();
			tctx.ctx = ctx;
			return tctx;
		} else
			return null;
	}

	public static TraceCtx context(long ctxId) {
		TraceContext ctx = TraceContextManager.getContext(ctxId);
		if (ctx != null) {
			TraceHttpc.setRatedMtraceKey(ctx);
			TraceCtx tctx = new TraceCtx();
			tctx.ctx = ctx;
			return tctx;
		} else
			return null;
	}

	public static void detach() {
		TraceContextManager.detach();
	}

	public static void attach(TraceCtx tctx) {
		if (tctx != null) {
			TraceContextManager.attach(tctx.ctx);
		}
	}

	/**
	 * The title is hashed and the hash-to-text pair registered with DataTextAgent.MESSAGE, so the
	 * step carries only the hash; elapsed and value are stored as given, and the step starts at
	 * the context's current elapsed time.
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
		if (tctx != null) {
			TxTrace.endTx(tctx.ctx, thr);
		}
	}

	/**
	 * A null future, or no current context, returns c unchanged and ends nothing.
	 */
	public static <T> CompletableFuture<T> complete(CompletableFuture<T> c) {
		if (c == null) {
			return c;
		}
		final TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return c;
		}
		// the transaction is ended when the future completes, not on this thread
		TraceContextManager.detach();
		// closed stays true from detachment until the future completes; the callback clears it
		// just before endTx, which gets the future's exception, or null on normal completion.
		ctx.closed = true;
		BiConsumer<T, Throwable> b = new BiConsumer<T, Throwable>() {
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
