/*
 * Traces remote calls as HttpcStepX profile steps, gated by remote_enabled. start fills the
 * context's httpc_* fields and pushes the step, and end closes it with elapsed time, an
 * exception-based error, a meter update, a field reset and a pop. trace/doTrace add a finished
 * call as one step. doTrace also flags calls slower than profile_error_httpc_time_max with a
 * slow_httpc error. Unlike TxHttpC, there is no active-call check, no port default, no StatHttpc
 * update and no async branch.
 */
package valvadex.agent.api.trace;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.lang.step.HttpcStepX;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.HashUtil;
import valvadex.util.SysJMX;

/**
 * TxRemote 는 HttpCall 과 호출구가 유사하나,
 * 응답에 대해 Exception 에 대한 처리만 진행하고
 * Status 에 대한 처리는 하지 않는다.
 */
public class TxRemote {

    static Configure conf = Configure.getInstance();

    /**
     * Opens a step even while another call is active, and overwrites the httpc_* fields.
     */
    public static HttpcContext start(String host, int port, String url) {
        try {
            if (conf.remote_enabled == false)
                return null;

            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx == null) {
                return null;
            }

            ctx.httpc_url = url;
            ctx.httpc_host = host;
            ctx.httpc_port = port;

            HttpcStepX step = new HttpcStepX();
            step.start_time = ctx.getElapsedTime();

            if (ctx.httpc_url != null) {
                step.url = HashUtil.hash(ctx.httpc_url);
                DataTextAgent.HTTPC_URL.add(step.url, ctx.httpc_url);
            }
            // Port 0 stays 0 here; no default is applied.
            step.port = ctx.httpc_port;

            if (conf.httpc_hostport_enabled) {
                // When ctx.httpc_host is null, this yields "null:<port>", which is then hashed.
                ctx.httpc_host += (":" + step.port);
            }

            if (ctx.httpc_host != null) {
                step.host = ctx.httpc_host_hash = HashUtil.hash(ctx.httpc_host);
                DataTextAgent.HTTPC_HOST.add(step.host, ctx.httpc_host);
            }

            if (conf.profile_httpc_resource_enabled) {
                if (conf.trace_cpu_step_enabled) {
                    step.start_cpu = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
                }
                if (conf.trace_malloc_step_enabled) {
                    step.start_mem = (int) (SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc);
                }
            }

            // The pushed step must be popped by end with the returned HttpcContext.
            ctx.profile.push(step);
            ctx.active_httpc_hash = step.url;
            ctx.httpc_stime = step.start_time;

            return new HttpcContext(ctx, step, null, null);
        } catch (Throwable t) {
            Logger.println("REMOTE", 10, t);
            return null;
        }
    }

    /**
     * A null context is ignored. The elapsed time is clamped to 0 when negative.
     */
    public static void end(HttpcContext rmCtx, Throwable thr) {
        try {
            if (rmCtx == null) {
                return;
            }

            TraceContext ctx = rmCtx.context;
            HttpcStepX step = (HttpcStepX) rmCtx.step;

            step.elapsed = ctx.getElapsedTime() - step.start_time;
            if (step.elapsed < 0) {
                step.elapsed = 0;
            }

            // The error code returned by StatError is stored on the step, and an alert is raised.
            // arg.status carries step.status, which start never sets.
            if (step.error == 0 && thr != null) {
                ErrorArg arg = new ErrorArg();
                arg.exception = thr;
                arg.status = step.status;
                arg.message = thr.getMessage();
                arg.setTraceCtx(ctx);
                arg.appendHttpc(step.url);
                step.error = StatError.getInstance().addError(arg);
                ExceptionAlert.getInstance().httpc(ctx, arg);
            }

            MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error != 0);

            // The fields are cleared on every path, so a pending TxHttpC call's markers on the
            // same context are reset too.
            ctx.active_httpc_hash = 0;
            ctx.httpc_url = null;
            ctx.httpc_host = null;
            ctx.httpc_host_hash = 0;
            ctx.httpc_stime = 0;
            ctx.httpc_count++;
            ctx.httpc_time += step.elapsed;
            ctx.profile.pop(step);
        } catch (Throwable t) {
            Logger.println("REMOTE", 10, t);
        }
    }

    /**
     * 동기식으로 수행되는 간직성 HTTPC 추적을 수행한다. TraceContext 에 자동 링크하지 않는다.
     */
    public static void trace(String host, int port, String url, int elapsed, Throwable thr) {
        if (conf.remote_enabled == false)
            return;

        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null)
            return;

        doTrace(ctx, host, port, url, elapsed, thr);

    }

    public static void trace(TraceContext ctx, String host, int port, String url, int elapsed, Throwable thr) {
        if (conf.remote_enabled == false)
            return;
        if (ctx != null) {
            doTrace(ctx, host, port, url, elapsed, thr);
        }
    }

    /**
     * No defaults are applied here, so a null URL or host is hashed as given.
     */
    protected static void doTrace(TraceContext ctx, String host, int port, String url, int elapsed, Throwable thr) {
        try {
            HttpcStepX step = new HttpcStepX();
            step.start_time = ctx.getElapsedTime();

            step.url = HashUtil.hash(url);
            DataTextAgent.HTTPC_URL.add(step.url, url);

            if (conf.httpc_hostport_enabled) {
                host = host + ":" + port;
            }
            step.host = HashUtil.hash(host);
            DataTextAgent.HTTPC_HOST.add(step.host, host);
            step.port = port;
            step.elapsed = elapsed;
            if (step.elapsed < 0) {
                step.elapsed = 0;
            }

            // Exception errors take the context's status rather than the step's.
            if (step.error == 0 && thr != null) {
                ErrorArg arg = new ErrorArg();
                arg.exception = thr;
                arg.message = thr.getMessage();
                arg.status = ctx.status;
                arg.setTraceCtx(ctx);
                arg.appendHttpc(step.url);
                step.error = StatError.getInstance().addError(arg);
                ExceptionAlert.getInstance().httpc(ctx, arg);
            }

            // This check runs only when no exception error exists. With a limit of 5000 and an
            // elapsed of 7000, a slow_httpc error code is stored on the step, without raising an
            // alert.
            if (step.error == 0 && step.elapsed > conf.profile_error_httpc_time_max) {
                ErrorArg arg = new ErrorArg();
                arg.exception = VALVADEX_ERROR.slow_httpc;
                arg.message = VALVADEX_ERROR.slow_httpc.getMessage();
                arg.status = ctx.status;
                arg.setTraceCtx(ctx);
                arg.appendHttpc(step.url);
                step.error = StatError.getInstance().addError(arg);//add fake error at httpc step
            }

            MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error != 0);

            ctx.httpc_count++;
            ctx.httpc_time += step.elapsed;
            // The step is added, not pushed, so nothing needs to be popped.
            ctx.profile.add(step);
        } catch (Throwable t) {
            Logger.println("A127", 10, t);
        }
    }
}
