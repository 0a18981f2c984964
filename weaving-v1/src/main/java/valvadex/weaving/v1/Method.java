/*
 * Records method steps in the profile of the TraceContext from
 * TraceContextManager.getLocalContext. start pushes a MethodStepX and returns a MethodCtx, which
 * end uses to set the step's elapsed time and pop it. trace adds a step that has already finished.
 * Each name's hash is computed and registered with DataTextAgent once, then cached.
 */
package valvadex.weaving.v1;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.util.HashUtil;
import valvadex.util.IntIntLinkedMap;

@Weaving
public class Method {

	/**
	 * Keyed by name.hashCode() and capped at 1000 entries; a get result of 0 means not cached.
	 */
	private static IntIntLinkedMap hashMap = new IntIntLinkedMap().setMax(1000);

	public static MethodCtx start(String name) {
		TraceContext ctx = TraceContextManager.getLocalContext();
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
		if (mctx == null) {
			return;
		}

		TraceContext ctx = mctx.ctx;
		MethodStepX step = mctx.step;

		if (thr != null) {
			ctx.exception = thr;
		}

		// Uses the same clock as start_time: a start of 120 and an end of 150 give 30.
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
		
		// A failure is recorded as a MessageStep with thr's message instead of a method step.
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
