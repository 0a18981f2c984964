/*
 * Records outgoing HTTP client calls as HttpcStepX steps in the current thread's TraceContext
 * profile. The start methods check httpc_enabled and find a local context. startRealHttpC then
 * hashes the URL and host into DataTextAgent text tables, pushes the step, and marks the context's
 * httpc_* fields. The returned HttpcContext must later reach endHttpc, which measures elapsed
 * time, classifies errors and feeds MeterHTTPC and StatHttpc. It then either closes the async
 * context or clears those fields and pops the step. The trace/doTrace pair records an already
 * finished call, using a caller-supplied elapsed time, as a single added step with no push or pop.
 */
package valvadex.agent.api.trace;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.BuildPos;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.LogSinkRemoteTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.HashUtil;
import valvadex.util.SysJMX;

public class TxHttpC {

    /**
     * Shared configuration whose flags gate tracing and choose between host and host:port naming.
     */
    static Configure conf = Configure.getInstance();

    /**
     * Returns null when tracing is disabled, when no context is bound to the thread, or when a
     * call is already active (active_httpc_hash nonzero), so a nested client on the same thread
     * adds no second step. A call started with a null URL leaves that marker at 0.
     */
    public static Object startHttpc(String host, int port, String url) {
        try {
            if (conf.httpc_enabled == false)
                return null;

            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx == null)
                return null;

            if (ctx.active_httpc_hash != 0)
                return null; // link already

            return startRealHttpC(new HttpCallSpec(host, port, url), ctx);
        } catch (Throwable t) {
            Logger.println("A126", 10, t);
            return null;
        }
    }

    /**
     * Same as startHttpc but without the active-call check, so it can open a step while another
     * one is still pending.
     */
    public static HttpcContext startNonBlockHttpc(String host, int port, String url) {
        try {
            if (conf.httpc_enabled == false)
                return null;

            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx == null)
                return null;

            return startRealHttpC(new HttpCallSpec(host, port, url), ctx);
        } catch (Throwable t) {
            Logger.println("A126", 10, t);
            return null;
        }
    }

    /**
     * Takes a prebuilt spec, which can carry driver, stepId and parameter; a null spec yields
     * null.
     */
    public static HttpcContext startHttpCall(HttpCallSpec spec) {
        try {
            if (conf.httpc_enabled == false)
                return null;

            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx == null)
                return null;

            if (spec == null)
                return null;

            return startRealHttpC(spec, ctx);
        } catch (Throwable t) {
            Logger.println("HttpC101", 10, t);
            return null;
        }
    }

    /**
     * Expects a non-null spec and context; the caller must pass the returned HttpcContext to
     * endHttpc to pop the pushed step.
     */
    protected static HttpcContext startRealHttpC(HttpCallSpec call, TraceContext ctx) {
        TraceHttpc.setRatedMtraceKey(ctx);

        ctx.httpc_url = call.url;
        ctx.httpc_host = call.host;
        ctx.httpc_port = call.port;

        HttpcStepX step = new HttpcStepX();
        step.start_time = ctx.getElapsedTime();

        step.driver = call.driver;
        step.stepId = call.stepId;
        step.param = call.parameter;

        // A null URL leaves step.url at 0 and registers no URL text.
        if (call.url != null) {
            step.url = HashUtil.hash(call.url);
            DataTextAgent.HTTPC_URL.add(step.url, call.url);
        }
        // Port 0 is recorded on the step as 80, while ctx.httpc_port keeps 0.
        step.port = ctx.httpc_port;
        if (step.port == 0) {
            step.port = 80;
        }

        String host;
        // With host:port naming, host "svc" and port 0 become "svc:80", and that label replaces
        // ctx.httpc_host; a null host becomes "null:80" by string concatenation.
        if (conf.httpc_hostport_enabled) {
            host = call.host + ":" + step.port;
            ctx.httpc_host = host;
        } else {
            host = call.host;
        }

        // Host can be null only when host:port naming is off; step.host then stays 0.
        if (host != null) {
            step.host = ctx.httpc_host_hash = HashUtil.hash(host);
            DataTextAgent.HTTPC_HOST.add(step.host, host);
        }

        // CPU time and allocated bytes are stored as int offsets from the trace's starting values.
        if (conf.profile_httpc_resource_enabled) {
            if (conf.trace_cpu_step_enabled) {
                step.start_cpu = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
            }
            if (conf.trace_malloc_step_enabled) {
                step.start_mem = (int) (SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc);
            }
        }

        BuildPos.profileHttpcPos(step, call.url);

        // Pushing makes this step the open profile entry until endHttpc pops it. The URL hash
        // becomes the active-call marker that startHttpc checks.
        ctx.profile.push(step);
        ctx.active_httpc_hash = step.url;
        ctx.httpc_stime = step.start_time;

        return new HttpcContext(ctx, step, null, null);
    }

    /**
     * startHttpc 가 리턴한 값을 파라메터로 받아 반드시 END 을 정확히 부른다.
     */
    public static void endHttpc(Object stat, int status, String status_reason, Throwable thr) {
        // Any value that is not an HttpcContext throws ClassCastException here, which is
        // swallowed. Null passes through to the overload, which returns at once.
        try {
            endHttpc((HttpcContext) stat, status, status_reason, thr);
        } catch (Throwable t) {
        }
    }

    public static void endHttpc(HttpcContext httpcContext, int status, String status_reason, Throwable thr) {
        try {
            if (httpcContext == null) {
                return;
            }
            TraceContext ctx = httpcContext.context;
            HttpcStepX step = (HttpcStepX) httpcContext.step;

            // The status is set first so checkStatus can derive an error from it. checkError runs
            // only if no status error was set, so the status-based error is kept.
            step.status = status;
            if (conf.httpc_status_error_enable) {
                TraceHttpc.checkStatus(ctx, step, status_reason);
            }

            // A negative difference is clamped to 0.
            step.elapsed = ctx.getElapsedTime() - step.start_time;
            if (step.elapsed < 0)
                step.elapsed = 0;
            if (step.error == 0) {
                TraceHttpc.checkError(ctx, step, thr);
            }

            // remote ok check
            if (step.error == 0) {
                LogSinkRemoteTrace.httpOk(ctx.httpc_host, step);
            }

            MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error != 0);
            StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port, step.elapsed, step.error != 0);

            // Async contexts are closed as a whole. Otherwise the httpc_* fields are reset, which
            // lets the next startHttpc proceed, and the step is popped.
            if (ctx.is_async_ctx) {
                TraceContextManager.closeAsync();
            } else {
                ctx.active_httpc_hash = 0;
                ctx.httpc_url = null;
                ctx.httpc_host = null;
                ctx.httpc_host_hash = 0;
                ctx.httpc_stime = 0;
                ctx.httpc_count++;
                ctx.httpc_time += step.elapsed;
                ctx.profile.pop(step);
            }
        } catch (Throwable t) {
            Logger.println("A127", 10, t);
        }
    }

    /**
     * 동기식으로 수행되는 간직성 HTTPC 추적을 수행한다. TraceContext 에 자동 링크하지 않는다.
     */
    public static void trace(String host, int port, String url, int elapsed, int status, String status_reason, Throwable thr) {
        if (conf.httpc_enabled == false)
            return;

        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null)
            return;

        doTrace(ctx, host, port, url, elapsed, status, status_reason, thr);

    }

    /**
     * Records against an explicit context, for example one from another thread; a null context is
     * ignored.
     */
    public static void trace(TraceContext ctx, String host, int port, String url, int elapsed, int status, String status_reason, Throwable thr) {
        if (conf.httpc_enabled == false)
            return;
        if (ctx != null) {
            doTrace(ctx, host, port, url, elapsed, status, status_reason, thr);
        }
    }

    protected static void doTrace(TraceContext ctx, String host, int port, String url, int elapsed, int status, String status_reason, Throwable thr) {
        try {
            // Defaults are applied before hashing: a null URL becomes "/", a null host "", and
            // port 0 becomes 80. A null host with port 0 under host:port naming therefore becomes
            // ":80".
            if (url == null)
                url = "/";
            if (host == null)
                host = "";
            if (port == 0) {
                port = 80;
            }

            HttpcStepX step = new HttpcStepX();

            // start_time is the moment of recording, not the moment the call began.
            step.start_time = ctx.getElapsedTime();
            step.url = HashUtil.hash(url);
            DataTextAgent.HTTPC_URL.add(step.url, url);

            if (conf.httpc_hostport_enabled) {
                host = host + ":" + port;
            }
            step.host = HashUtil.hash(host);
            DataTextAgent.HTTPC_HOST.add(step.host, host);
            step.port = port;

            step.status = status;
            step.elapsed = elapsed;
            if (step.elapsed < 0)
                step.elapsed = 0;

            // The same status-then-throwable error order as endHttpc applies.
            if (conf.httpc_status_error_enable) {
                TraceHttpc.checkStatus(ctx, step, status_reason);
            }

            if (step.error == 0) {
                TraceHttpc.checkError(ctx, step, thr);
            }

            MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error != 0);
            StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port, step.elapsed, step.error != 0);

            ctx.httpc_count++;
            ctx.httpc_time += step.elapsed;
            // The step is added, not pushed, so no pop is needed and active_httpc_hash is
            // untouched.
            ctx.profile.add(step);
        } catch (Throwable t) {
            Logger.println("A127", 10, t);
        }
    }

}
