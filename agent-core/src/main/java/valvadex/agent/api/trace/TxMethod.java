/*
 * Records method executions as MethodStepX steps in the current TraceContext profile. The start
 * overloads register the method name's hash as text (except the hash-taking ones) and delegate to
 * TraceMain.startMethod. Their result goes to end, which sets elapsed time and pops the step. The
 * method() call records a finished method in one step, or a message step when it failed.
 */
package valvadex.agent.api.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.LocalContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceMain;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.util.HashUtil;

public class TxMethod {

    public static Object start(String name) {
        int hash = HashUtil.hash(name);
        DataTextAgent.addMethod(hash, name);

        return TraceMain.startMethod(hash, name);
    }

    /**
     * The caller supplies a hash already registered, for example through addMethodName.
     */
    public static Object start(TraceContext ctx, int hash, String name) {
        return TraceMain.startMethod(ctx, hash, name);
    }

    public static Object start(int hash, String name) {
        return TraceMain.startMethod(hash, name);
    }

    public static int addMethodName(String name) {
        int hash = HashUtil.hash(name);
        DataTextAgent.addMethod(hash, name);
        return hash;
    }

    /**
     * Acts only on a LocalContext; null or any other object is ignored. A non-null throwable is
     * stored as the context's exception before the step is popped.
     */
    public static void end(Object stat, Throwable thr) {
        if (stat instanceof LocalContext) {
            LocalContext lctx = (LocalContext) stat;
            TraceContext ctx = lctx.context;
            MethodStepX step = (MethodStepX) lctx.step;

            if (thr != null) {
                ctx.exception = thr;
            }

            step.elapsed = ctx.getElapsedTime() - step.start_time;
            ctx.profile.pop(step);
        }
    }

    /**
     * With a throwable, the call is recorded as a MessageStep whose text is the name, whose time
     * is the elapsed value and whose description is the exception message. Otherwise it becomes a
     * MethodStepX. Either way start_time is the recording moment.
     */
    public static void method(String name, Throwable thr, int elapsed) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null)
            return;
        if (thr != null) {
            ctx.exception = thr;
            MessageStep step = new MessageStep();
            step.start_time = ctx.getElapsedTime();
            step.hash = HashUtil.hash(name);
            step.time = elapsed;
            step.desc = thr.getMessage();
            DataTextAgent.MESSAGE.add(step.hash, name);
            ctx.profile.add(step);
        } else {
            MethodStepX step = new MethodStepX();
            step.start_time = ctx.getElapsedTime();
            step.hash = HashUtil.hash(name);
            step.elapsed = elapsed;

            DataTextAgent.addMethod(step.hash, name);
            ctx.profile.add(step);
        }
    }
}
