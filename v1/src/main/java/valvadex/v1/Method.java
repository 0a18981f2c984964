/*
 * Records named method steps in the profile of the current thread's TraceContext. start pushes a
 * MethodStepX and returns a MethodCtx, and end uses that MethodCtx to pop the step, so each start
 * should be closed by end. trace adds an already-finished step in one call. Both paths turn the
 * name into a hash through a shared cache and register it with DataTextAgent the first time.
 */
package valvadex.v1;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.util.HashUtil;
import valvadex.util.IntIntLinkedMap;

/**
 * 주어진 정보로 MethodStepX 를 만들어 현재 스레드의 트랜잭션에 연결한다
 * */
@Weaving 
public class Method {

	/**
	 * Maps name.hashCode() to the text hash. A stored 0 reads as a miss, and setMax(1000) bounds
	 * the number of entries.
	 */
	private static IntIntLinkedMap hashMap = new IntIntLinkedMap().setMax(1000);

	public static MethodCtx start(String name) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		// Returns null outside a traced thread or for a null name, and end then returns at once.
		if (ctx == null || name == null) {
			return null;
		}
		int hash = hashMap.get(name.hashCode());
		if (hash == 0) {
			hash = HashUtil.hash(name);
			DataTextAgent.addMethod(hash, name);
			hashMap.put(name.hashCode(), hash);
		}
		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = hash;

		ctx.profile.push(step);

		MethodCtx mctx = new MethodCtx();
		mctx.ctx = ctx;
		mctx.step = step;

		return mctx;
	}

	public static void end(MethodCtx mctx, Throwable thr) {
		if (mctx == null)
			return;
		TraceContext ctx = mctx.ctx;
		MethodStepX step = mctx.step;
		if (thr != null) {
			ctx.exception = thr;
		}
		// Elapsed uses the same clock as start_time: a step started at 120 and ended at 150 gives
		// 30.
		step.elapsed = ctx.getElapsedTime() - step.start_time;
		ctx.profile.pop(step);
	}

	public static void trace(String name, Throwable thr, int elapsed) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || name == null) {
			return;
		}

		int hash = hashMap.get(name.hashCode());
		if (hash == 0) {
			hash = HashUtil.hash(name);
			DataTextAgent.addMethod(hash, name);
			hashMap.put(name.hashCode(), hash);
		}
		// With an exception, the call is stored as a MessageStep that carries the message and
		// keeps the elapsed value in time, and the name is also registered as message text.
		// Otherwise a MethodStepX with elapsed is added, without any push or pop.
		if (thr != null) {
			ctx.exception = thr;
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = hash;
			step.time = elapsed;
			step.desc = thr.getMessage();
			ctx.profile.add(step);
			DataTextAgent.MESSAGE.add(hash, name);
		} else {
			MethodStepX step = new MethodStepX();
			step.start_time = ctx.getElapsedTime();
			step.hash = hash;
			step.elapsed = elapsed;
			ctx.profile.add(step);
		}
	}

}
