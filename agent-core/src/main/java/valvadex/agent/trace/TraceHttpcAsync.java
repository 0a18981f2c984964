/*
 * Records outbound HTTP calls, socket connects and file opens as profile steps on the trace
 * context from TraceContextManager.getCurrentAsyncContext(). Instrumented code calls a start
 * method, keeps the object it returns, and hands that object to the matching end method. A null
 * return means nothing was recorded, and the end methods then return at once. startHttpc pushes an
 * HttpcStepX and marks the context busy through active_httpc_hash. endHttpc computes the elapsed
 * time, turns exceptions, 4xx/5xx statuses and slow calls into errors, feeds the meter and
 * statistics, then closes the async context or clears the httpc fields and pops the step.
 */
package valvadex.agent.trace;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.agent.trace.httpc.HttpcTraceHelper;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.SocketStep;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.SysJMX;

public class TraceHttpcAsync {
    private static Configure conf = Configure.getInstance();
    /**
     * Message hashes are computed on the first file open of each kind; zero means not yet
     * computed. The hash and its text are registered in DataTextAgent.MESSAGE together.
     */
    private static int FILE_READ_OPEN;
    private static int FILE_WRITE_OPEN;

    /**
     * Instrument helper: 현재 async 컨텍스트에서 httpc 추적 시작.
     * 이미 진행 중인 httpc 가 있으면 무시.
     */
    public static Object startHttpc(String className, String methodName,
            String methodDesc, Object _this, Object[] arg) {
        try {
            if (conf.httpc_enabled == false) {
                return null;
            }

            TraceContext ctx = TraceContextManager.getCurrentAsyncContext();
            // A nonzero active_httpc_hash means a call is already being traced in this context, so
            // a nested client call inside it is not recorded a second time.
            if (ctx == null || ctx.active_httpc_hash != 0) {
                return null;
            }

            TraceHttpc.setRatedMtraceKey(ctx);

            HttpcStepX step = new HttpcStepX();
            step.stepId = TraceContext.getNextCallerStepId();
            step.start_time = ctx.getElapsedTime();
            HookArgs hookPoint = new HookArgs(className, methodName, methodDesc, _this, arg);
            HttpcTraceHelper.IHelper helper = HttpcTraceHelper.start(ctx, step, hookPoint);
            // Without a helper the step is dropped before it is pushed, and the null return keeps
            // endHttpc from running.
            if (helper == null) {
                return null;
            }
            if (ctx.httpc_url != null) {
                step.url = HashUtil.hash(ctx.httpc_url);
                DataTextAgent.HTTPC_URL.add(step.url, ctx.httpc_url);
            }
            step.port = ctx.httpc_port;
            // With httpc_hostport_enabled, host "api" and port 8080 become "api:8080" before
            // hashing, so the same host on different ports gets separate hashes.
            if (conf.httpc_hostport_enabled && ctx.httpc_port > 0 && ctx.httpc_host != null) {
                ctx.httpc_host = ctx.httpc_host + ":" + ctx.httpc_port;
            }

            if (ctx.httpc_host != null) {
                step.host = ctx.httpc_host_hash = HashUtil.hash(ctx.httpc_host);
                DataTextAgent.HTTPC_HOST.add(step.host, ctx.httpc_host);
                // Port 80 is assumed only when a host is known and no port was found.
                if (step.port == 0)
                    step.port = 80;
            }

            if (conf.profile_httpc_resource_enabled) {
                if (conf.trace_cpu_step_enabled) {
                    // CPU time and allocated bytes are stored relative to the context's start
                    // values and narrowed to int.
                    step.start_cpu = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
                }
                if (conf.trace_malloc_step_enabled) {
                    step.start_mem = (int) (SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc);
                }
            }
            BuildPos.profileHttpcPos(step, ctx.httpc_url);

            // The step is pushed before the busy mark is set. The returned HttpcContext carries
            // the context, step, hook arguments and helper, so endHttpc does not look up the
            // current context again.
            ctx.profile.push(step);
            ctx.active_httpc_hash = step.url;
            ctx.httpc_stime = step.start_time;
            return new HttpcContext(ctx, step, hookPoint, helper);
        } catch (Throwable t) {
            Logger.println("A126", 10, t);
        }
        return null;
    }

    /**
     * Instrument helper: httpc wrapping 종료.
     */
    public static void endHttpc(Object stat, Object returnValue, Throwable thr) {
        if (stat == null) {
            return;
        }
        try {
            HttpcContext httpc_ctx = ((HttpcContext) stat);
            TraceContext ctx = httpc_ctx.context;
            HttpcStepX step = (HttpcStepX) httpc_ctx.step;

            if (httpc_ctx.helper != null) {
                httpc_ctx.hookArgs.returnValue = returnValue;
                // The helper reads the call's return value through hookArgs. The status is applied
                // only when the helper yields an end value.
                HttpcTraceHelper.HttpcEndValue hs = httpc_ctx.helper.end(ctx, httpc_ctx.hookArgs, thr);
                if (hs != null) {
                    step.status = hs.status;
                    if (conf.httpc_status_error_enable) {
                        checkStatus(ctx, step, hs.status_reason);
                    }
                }
            }
            step.elapsed = ctx.getElapsedTime() - step.start_time;
            // A negative difference is clamped to 0 so meters and statistics never receive a
            // negative time.
            if (step.elapsed < 0) {
                step.elapsed = 0;
            }

            // Each error check runs only while step.error is still 0, so only the first error is
            // kept. A status error from checkStatus wins over a thrown exception, and an exception
            // wins over slowness. For example, a 503 response slower than
            // profile_error_httpc_time_max records only the status error.
            if (step.error == 0 && thr != null) {
                ErrorArg arg = new ErrorArg();
                arg.exception = thr;
                arg.message = thr.getMessage();
                arg.setTraceCtx(ctx);
                arg.appendHttpc(step.url);
                step.error = StatError.getInstance().addError(arg);
                ExceptionAlert.getInstance().httpc(ctx, arg, step.status, null);
            }
            if (step.error == 0 && step.elapsed > conf.profile_error_httpc_time_max) {
                ErrorArg arg = new ErrorArg();
                arg.exception = VALVADEX_ERROR.slow_httpc;
                arg.message = VALVADEX_ERROR.slow_httpc.getMessage();
                arg.setTraceCtx(ctx);
                arg.appendHttpc(step.url);
                step.error = StatError.getInstance().addError(arg);
                ExceptionAlert.getInstance().httpc(ctx, arg);
            }
            // The failure flag is step.error != 0, so an ignored status such as one in
            // httpc_status_ignore counts as a success here.
            MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error != 0);
            StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port, step.elapsed,
                    step.error != 0);

            // An async context is closed outright. Otherwise the httpc fields are reset so the
            // next startHttpc on this context is accepted, and the call is added to the context's
            // count and total time.
            if (ctx.is_async_ctx) {
                // AsyncContext를 닫는다.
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

    public static void checkStatus(TraceContext ctx, HttpcStepX step, String status_reason) {
        // Integer division picks the status class: 404 gives 4 and 503 gives 5, while 200 gives 2
        // and reaches the empty default with no error.
        switch (step.status / 100) {
        case 5:
        case 4:
            // A status is skipped when it is in the global ignore set or when
            // TraceHttpc.ignoreStatus accepts its status and URL pair.
            if (conf.httpc_status_ignore.contains(step.status) || TraceHttpc.ignoreStatus(step.status, step.url)) {
                break;
            }
            ErrorArg arg = new ErrorArg();
            arg.exception = VALVADEX_ERROR.httpc_error;
            arg.message = status_reason + "(status " + step.status + ")";
            arg.status = step.status;
            arg.setTraceCtx(ctx);
            arg.appendHttpc(step.url);
            step.error = StatError.getInstance().addError(arg);

            // In mode 2 the error is still counted and alerted. Its level drops to 10 when the
            // status is in the alert ignore set or the status and URL pair matches.
            if (conf.httpc_status_error_mode == 2) {
                if (conf.httpc_status_alert_ignore.contains(step.status)) {
                    arg.level = 10;
                } else if (ignoreHttpcStatusAlert(step.status, step.url)) {
                    arg.level = 10;
                }
            }

            ExceptionAlert.getInstance().httpc(ctx, arg, step.status, status_reason);
        default:
        }
    }

    // http.httpc_status_url_alert_ignore.*
    static boolean ignoreHttpcStatusAlert(int status, int url) {
        // The configured map goes from a status code to a set of URL hashes.
        if (conf._has_httpc_status_url_alert_ignore_set == false)
            return false;

        IntSet set = conf.httpc_status_url_alert_ignore_set.get(status);
        if (set == null)
            return false;

        return set.contains(url);
    }

    /**
     * Instrument helper: socket connect 추적 시작.
     * addr 가 InetSocketAddress 가 아니면 무시.
     */
    public static Object startSocket(Socket socket, SocketAddress addr, int timeout) {
        // Only an InetSocketAddress gives an address and port to record.
        if ((addr instanceof InetSocketAddress) == false) {
            return null;
        }

        TraceContext ctx = TraceContextManager.getCurrentAsyncContext();

        // Without a context, a background connection may still be recorded with service hash 0 and
        // txid 0. The null return still keeps endSocket from running.
        if (ctx == null) {
             if(conf.trace_background_socket_enabled){
                 InetSocketAddress inet = (InetSocketAddress) addr;
                 InetAddress host = inet.getAddress();
                 int port = inet.getPort();
                 // getAddress() is null for an unresolved address, and the entry then has no IP
                 // bytes.
                 byte[] ipaddr = host == null ? null : host.getAddress();
                 // Records the background connection without a transaction
                 SocketTable.add(ipaddr, port, 0, 0L);
             }
            return null;
        }

        try {
            // The flag stays true until endSocket clears it after the connect finishes or fails.
            ctx.socket_connecting = true;

            SocketStep step = new SocketStep();
            step.start_time = ctx.getElapsedTime();

            InetSocketAddress inet = (InetSocketAddress) addr;
            InetAddress host = inet.getAddress();
            int port = inet.getPort();
            step.ipaddr = host == null ? null : host.getAddress();
            step.port = port;

            ctx.profile.push(step);

            return new LocalContext(ctx, step, socket);
        } catch (Throwable t) {
            Logger.println("A128", 10, "socket trace error", t);
        }
        return null;
    }

    /**
     * Instrument helper: socket connect 추적 종료.
     */
    public static void endSocket(Object stat, Throwable thr) {
        if (stat == null) {
            return;
        }

        try {
            LocalContext lctx = (LocalContext) stat;
            TraceContext ctx = lctx.context;
            SocketStep step = (SocketStep) lctx.step;

            step.elapsed = ctx.getElapsedTime() - step.start_time;
            if (thr != null) {
                // The exception stack is added to the profile only when profile_exception_stack is
                // set. The error is counted either way.
                if (conf.profile_exception_stack) {
                    ctx.profile(thr);
                }
                ErrorArg arg = new ErrorArg();
                arg.exception = thr;
                arg.message = thr.getMessage();
                arg.setTraceCtx(ctx);
                step.error = StatError.getInstance().addError(arg);
            }

            ctx.socket_connecting = false;

            ctx.profile.pop(step);
            // The connection is registered with the transaction's service hash and txid whether or
            // not the connect failed.
            SocketTable.add(step.ipaddr, step.port, ctx.service_hash, ctx.txid);

        } catch (Throwable t) {
            Logger.println("A129", 10, "socket trace close error", t);
        }
    }

    /**
     * Instrument helper: 쓰기용 파일 open 시 호출.
     */
    public static void openWriteFile(Object file) {
        TraceContext ctx = TraceContextManager.getCurrentAsyncContext();
        if (ctx == null) {
            return;
        }

        if (FILE_WRITE_OPEN == 0) {
            FILE_WRITE_OPEN = HashUtil.hash("FileWriteOpen");
            DataTextAgent.MESSAGE.add(FILE_WRITE_OPEN, "FileWriteOpen");
        }

        try {
            MessageStep step = new MessageStep();
            step.start_time = ctx.getElapsedTime();
            step.hash = FILE_WRITE_OPEN;
            // A null file is described by the literal text "null" rather than failing.
            step.desc = (file == null ? "null" : file.toString());
            // add records a single point event, unlike push, so no end call or pop follows.
            ctx.profile.add(step);
        } catch (Throwable e) {
        }
    }

    /**
     * Instrument helper: 읽기용 파일 open 시 호출.
     */
    public static void openReadFile(Object file) {
        TraceContext ctx = TraceContextManager.getCurrentAsyncContext();
        if (ctx == null) {
            return;
        }

        try {
            if (FILE_READ_OPEN == 0) {
                FILE_READ_OPEN = HashUtil.hash("FileReadOpen");
                DataTextAgent.MESSAGE.add(FILE_READ_OPEN, "FileReadOpen");
            }

            MessageStep step = new MessageStep();
            step.start_time = ctx.getElapsedTime();
            step.hash = FILE_READ_OPEN;
            step.desc = (file == null ? "null" : file.toString());
            ctx.profile.add(step);
        } catch (Throwable e) {
        }
    }

    /**
     * getInputStream 의 수신값을 timeout 관측 wrapper 로 치환.
     */
    public static InputStream getSocketInputStream(InputStream in, Socket sock) {
        // The stream is wrapped only when trace_socket_timeout_enabled is set; otherwise the
        // caller gets its own stream back.
        if (conf.trace_socket_timeout_enabled) {
            return new SocketInputStreamWrap(in, sock);
        }
        else
            return in;
    }

}
