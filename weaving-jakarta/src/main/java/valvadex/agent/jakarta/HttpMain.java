/*
 * Traces one HTTP servlet request from start to end. startTrace opens a TraceContext for the
 * thread unless one is already active, in which case it only counts nested entries. endTrace
 * closes the context once, picks an error level, fills a TxRecord and sends it as a profile.
 * reject, called between the two, may answer the request with a throttle response and end the
 * trace early with the shared REJECT marker, which endTrace passes on to sendProfile. startTrace,
 * endTrace and reject catch every Throwable and log it or return null instead of throwing.
 */
package valvadex.agent.jakarta;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginHttpServiceEnd;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.Alert;
import valvadex.agent.trace.RejectUtil;
import valvadex.agent.trace.Throttle;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.service.WebMethod;
import valvadex.notice.REQUEST_REJECT;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.reqlog.ReqLogConf;
import valvadex.reqlog.ReqLogProxy;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;

public class HttpMain {
    /**
     * One instance is shared by all threads; it fills request data at start and end, reads
     * parameters for renaming and writes reject responses.
     */
    private static HttpAccess httpAccess = new HttpAccess();
    private static MeterService meter = MeterService.getInstance();
    private static Configure conf = Configure.getInstance();

    /**
     * Returns null when transactions are disabled, when the thread already has a context, or on
     * any failure, so callers must accept null and hand it to endTrace unchanged.
     */
    public static TraceContext startTrace(HttpServletRequest req, HttpServletResponse resp) {
        if (!conf.transaction_enabled) {
            return null;
        }
        try {
            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx != null) {
                ctx.recursive_exec++;
                // recursive_alerted limits the alert to one per context: with recursive_max 10,
                // the 11th nested entry alerts and later entries only increment the count.
                if (ctx.recursive_exec > conf.recursive_max && ctx.recursive_alerted == false) {
                    ctx.recursive_alerted = true;
                    Alert.recursive(ctx.service_hash, ctx.service_name, ctx.remoteIp, ctx.recursive_exec);
                }
                return null;
            }
            return startReal(req, resp);
        } catch (Throwable t) {
            Logger.println("HttpMain", 10, "fail to deploy ", t);
            return null;
        }

    }

    /**
     * Counts the arrival, then records the start time and, only when enabled, the CPU and
     * allocation baselines that endTrace subtracts from. The context is registered with the
     * manager before httpAccess.start fills the request fields.
     */
    private static TraceContext startReal(HttpServletRequest req, HttpServletResponse resp) {
        meter.arrival++;
        TraceContext ctx = new TraceContext(conf._profile_collecting_mode);
        ctx.thread = Thread.currentThread();
        ctx.txid = KeyGen.next();
        ctx.resetStartTime();
        if (conf.trace_cpu_endpoint_enabled)
            ctx.start_cpu = SysJMX.getCurrentThreadCPU();
        if (conf.trace_malloc_endpoint_enabled)
            ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();

        TraceContextManager.start(ctx);
        if (!ctx.isStaticContents)
            httpAccess.start(ctx, req, resp);

        // The fallback name is used when httpAccess.start set none, and it keeps later code from
        // using a null service name.
        if (ctx.service_name == null)
            ctx.service_name = "Non-URI";

        return ctx;
    }

    /**
     * With a null ctx, a thrown exception is only attached to the thread's active context, which
     * stays open. Its stack is profiled only if that context had no exception yet, while
     * ctx.exception always takes the newest one.
     */
    public static void endTrace(TraceContext ctx, HttpServletRequest req, HttpServletResponse res, Throwable thro) {
        try {
            if (ctx == null) {
                if (thro == null)
                    return;
                try {
                    ctx = TraceContextManager.getLocalContext();
                    if (ctx != null) {
                        if (ctx.exception == null) {
                            if (conf.profile_exception_stack)
                                ctx.profile(thro);
                        }
                        ctx.exception = thro;
                    }
                } catch (Throwable e) {
                }
                return;
            }
            // A context marked closed is neither ended nor reported again (reject ends it before
            // the woven finally does).
            if (ctx.closed)
                return;
            // The flag is set before any other work, so a failure later in this method still
            // blocks a second report for the same context.
            ctx.closed = true;

            // Static content ends its context but produces no record or profile.
            if (ctx.isStaticContents) {
                TraceContextManager.end(ctx.txid);
                return;
            }
            httpAccess.end(ctx, req, res);
            // Renaming runs before the context ends and before the service is registered, so the
            // hash that is recorded and registered includes the appended key values.
            addServiceName(ctx, req);

            // An exception already stored on the context takes precedence over the one passed in.
            if (ctx.exception == null && thro != null) {
                ctx.exception = thro;
                if (conf.profile_exception_stack)
                    ctx.profile(thro);
            }
            PluginHttpServiceEnd.process(ctx, req, res);
            TraceContextManager.end(ctx.txid);

            SecurityMaster secu = SecurityMaster.getInstance();
            DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);

            ProfilePack profile = new ProfilePack();
            TxRecord tx = new TxRecord();
            tx.txid = ctx.txid;
            // The end time and elapsed time are written to both the record and the context, so
            // later readers of ctx see the same values.
            tx.endTime = ctx.endTime = DateUtil.currentTime();
            tx.elapsed = ctx.elapsed = ctx.getElapsedTime();
            tx.service = ctx.service_hash;
            tx.ipaddr = ctx.remoteIp;

            tx.wclientId = ctx.wclientId;
            tx.userAgent = ctx.userAgent;
            tx.mcaller_pcode = ctx.mcaller_pcode;
            tx.mcaller_okind = ctx.mcaller_okind;
            tx.mcaller_oid = ctx.mcaller_oid;
            tx.custid = ctx.custid;
            tx.mtid = ctx.mtid;
            tx.mdepth = ctx.mdepth;
            tx.mcaller = ctx.mcaller_txid;
            tx.mcallerStepId = ctx.mcaller_stepId;
            if (conf.profile_origin_url_enabled) {
                tx.originUrl = ctx.origin_url;
            }

            tx.cipher = ParamSecurity.keyHash;
            // A zero baseline means measurement was off at start; the CPU difference is narrowed
            // to int.
            if (ctx.start_cpu > 0) {
                tx.cpuTime = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
            }
            if (ctx.start_malloc > 0)
                tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;

            tx.sqlCount = ctx.sql_count;
            tx.sqlTime = ctx.sql_time;
            tx.sqlFetchCount = ctx.rs_count;
            tx.sqlFetchTime = (int) ctx.rs_time;
            tx.dbcTime = ctx.dbc_time;

            // error level: 20 = error, 10 = business error
            if (ctx.error != null) {
                // Only the first matching branch applies: explicit error, then exception, then
                // custom leak, then HTTP status. An ignored exception leaves tx.error at 0 and
                // skips the later branches.
                if (isIgnoreException(ctx.error.exception) == false) {
                    tx.error = ctx.error.txErrorCode;
                    tx.errorLevel = 20;
                }
            } else if (ctx.exception != null) {
                if (isIgnoreException(ctx.exception) == false) {
                    ErrorArg arg = new ErrorArg();
                    arg.exception = ctx.exception;
                    arg.message = ctx.exception.getMessage();
                    arg.setTraceCtx(ctx);
                    // Business exceptions get level 10 and other exceptions level 20; both are
                    // registered with StatError the same way.
                    if (isBizException(ctx.exception)) {
                        tx.errorLevel = 10;
                        tx.error = StatError.getInstance().addError(arg);
                    } else {
                        tx.errorLevel = 20;
                        tx.error = StatError.getInstance().addError(arg);
                    }
                }
            } else if (ctx.customLeak > 0) {
                ErrorArg arg = new ErrorArg();
                arg.exception = VALVADEX_ERROR.custom_leak;
                arg.message = VALVADEX_ERROR.custom_leak.getMessage();
                arg.setTraceCtx(ctx);
                tx.error = StatError.getInstance().addError(arg);
                tx.errorLevel = 20;
            } else if (conf.transaction_status_error_enable) {
                // Dividing by 100 picks the status class: 404 gives 4 and 503 gives 5, while 302
                // gives 3 and matches no case.
                switch (ctx.status / 100) {
                    case 4:
                    case 5:
                        // A status is skipped when it is ignored globally or for this service hash
                        // through ignoreStatus.
                        if (!conf.status_ignore.contains(ctx.status) && !ignoreStatus(ctx.status, ctx.service_hash)) {
                            ErrorArg arg = new ErrorArg();
                            arg.exception = VALVADEX_ERROR.status_error;
                            arg.message = "Status " + ctx.status;
                            arg.setTraceCtx(ctx);
                            tx.error = StatError.getInstance().addError(arg);
                            tx.errorLevel = 20;
                        }
                }
            }
            // A slow call is flagged only when no error code is set yet. With a limit of 8000 and
            // an elapsed time of 9000, a call with tx.error 0 gets slow_tx at level 20.
            if (conf.profile_error_tx_time_max > 0 && tx.error == 0 && tx.elapsed > conf.profile_error_tx_time_max) {
                ErrorArg arg = new ErrorArg();
                arg.exception = VALVADEX_ERROR.slow_tx;
                arg.message = VALVADEX_ERROR.slow_tx.getMessage();
                arg.setTraceCtx(ctx);
                tx.error = StatError.getInstance().addError(arg);
                tx.errorLevel = 20;
            }

            tx.domain = ctx.http_host_hash;
            tx.referer = ctx.referer;

            tx.httpcCount = ctx.httpc_count;
            tx.httpcTime = ctx.httpc_time;

            tx.status = ctx.status;
            // Methods missing from WebMethod.names leave tx.http_method at its default.
            if (ctx.http_method != null && WebMethod.names.containsKey(ctx.http_method))
                tx.http_method = (byte) WebMethod.names.get(ctx.http_method);

            tx.fields = ctx.fields;

            MeterService.getInstance().add(tx);
            profile.oid = secu.OID;
            profile.transaction = tx;
            profile.time = tx.endTime;

            // The third argument is true only when reject called this method, which is detected by
            // comparing thro with the REJECT instance.
            DataProfileAgent.sendProfile(ctx, profile, (thro == REJECT));

            if (ReqLogConf.reqlog_enabled) {
                ReqLogProxy.put(ctx);
            }
        } catch (Throwable e) {
            Logger.println("TxHttpEnd", 10, e);
        }
    }

    /**
     * Returns REJECT after writing a response itself, and null otherwise. The per-service or
     * per-IP blocking rule is checked first, then the global limit on active contexts. A null or
     * static context and any exception also give null.
     */
    public static Object reject(TraceContext ctx, HttpServletRequest req, HttpServletResponse res) {
        if (ConfThrottle.throttle_enabled) {
            try {
                if (ctx == null || ctx.isStaticContents)
                    return null;

                if (Throttle.isBlocking(ctx.service_hash, ctx.remoteIp)) {
                    if (Throttle.isIgnoreBlocking(ctx.service_hash, ctx.service_name, ctx.http_host_hash))
                        return null;

                    // Mode 1 sends HTML, mode 2 redirects to a URL built from the context, and
                    // mode 0 or any unknown value sends plain text.
                    switch (ConfThrottle.throttle_blocked_mode) {
                        case 0:
                        default:
                            httpAccess.rejectText(res, ConfThrottle.throttle_blocked_message);
                            break;
                        case 1:
                            httpAccess.rejectHtml(res, ConfThrottle.throttle_blocked_html.contents);
                            break;
                        case 2:
                            httpAccess.rejectUrl(res, RejectUtil.getRejectUrl(ConfThrottle.throttle_blocked_forward, ctx));
                            break;
                    }

                    // The trace is ended here, after the response is written and with REJECT, so
                    // the later endTrace from the caller finds the context closed.
                    endTrace(ctx, req, res, REJECT);
                    if (ConfThrottle.reject_event_enabled) {
                        Alert.rejected(ctx.service_hash, ctx.service_name, ctx.remoteIp);
                    }
                    return REJECT;

                }

                // The count includes this request: with a limit of 100, the 101st active context
                // is rejected unless its service is allowed through.
                if (TraceContextManager.size() > ConfThrottle.throttle_limit) {
                    if (Throttle.isPassing(ctx.service_hash, ctx.service_name))
                        return null;
                    switch (ConfThrottle.throttle_rejected_mode) {
                        case 0:
                        default:
                            httpAccess.rejectText(res, ConfThrottle.throttle_rejected_message);
                            break;
                        case 1:
                            httpAccess.rejectHtml(res, ConfThrottle.throttle_rejected_html.contents);
                            break;
                        case 2:
                            httpAccess.rejectUrl(res, RejectUtil.getRejectUrl(ConfThrottle.throttle_rejected_forward, ctx));
                            break;
                    }

                    endTrace(ctx, req, res, REJECT);
                    if (ConfThrottle.reject_event_enabled) {
                        Alert.rejected(ctx.service_hash, ctx.service_name, ctx.remoteIp);
                    }

                    return REJECT;
                }
            } catch (Throwable t) {
                // Only this reject path uses the shared last_log timestamp to limit how often it
                // logs.
                long now = System.currentTimeMillis();
                // log at most once an hour
                if (now > last_log + DateUtil.HOUR_MILLIS) {
                    last_log = now;
                    Logger.println("A120",10,"reject exception", t);
                }
            }
        }
        return null;
    }

    /**
     * Starts at 0, so the first reject failure is always logged.
     */
    static long last_log;
    /**
     * A single shared instance, because endTrace recognizes a rejection by reference equality.
     */
    private static Error REJECT = new REQUEST_REJECT("rejected request");

    /**
     * Appends the configured parameter and then the header to the name, for example "/order" with
     * type=A and header X-T=b becomes "/order$type=A$X-T=b". It recomputes the hash only if
     * something was appended.
     */
    private static void addServiceName(TraceContext ctx, HttpServletRequest req) {
        try {
            if (!conf._has_transaction_name_key)
                return;

            StringBuilder sb = new StringBuilder();
            if (conf.trace_transaction_name_key != null) {
                String v = httpAccess.getParameter(req, conf.trace_transaction_name_key);
                if (v != null) {
                    if (sb.length() == 0) {
                        sb.append(ctx.service_name);
                    }
                    sb.append('$').append(conf.trace_transaction_name_key).append("=").append(v);
                }
            }
            if (conf.trace_transaction_name_header_key != null) {
                String v = req.getHeader(conf.trace_transaction_name_header_key);
                if (v != null) {
                    if (sb.length() == 0) {
                        sb.append(ctx.service_name);
                    }
                    sb.append('$').append(conf.trace_transaction_name_header_key).append("=").append(v);
                }
            }
            if (sb.length() > 0) {
                ctx.service_name = sb.toString();
                ctx.service_hash = HashUtil.hash(ctx.service_name);
            }

        } catch (Throwable t) {
            Logger.println("A121",10, t);
        }
    }


    /**
     * Matches the hash of the exact class name, so a subclass of a listed exception is not treated
     * as a business exception.
     */
    private static boolean isBizException(Throwable ex) {
        return conf._enable_biz_exceptions && conf.biz_exceptions.contains(ex.getClass().getName().hashCode());
    }

    /**
     * Caches each decision per class-name hash in ignoreExceptionMap, with 1 for ignore and -1 for
     * keep. An unseen key is checked against the list and then the pattern, and its result is
     * stored. A null exception is never ignored.
     */
    private static boolean isIgnoreException(Throwable ex) {
        if (conf._enable_ignore_exceptions && ex != null) {
            int key = ex.getClass().getName().hashCode();
            int val = conf.ignoreExceptionMap.get(key);
            switch (val) {
                case -1:
                    return false;
                case 1:
                    return true;
                default:
                    if (conf.ignore_exceptions.contains(key)) {
                        conf.ignoreExceptionMap.put(key, 1);
                        return true;
                    }
                    if (conf.ignore_exception_pattern != null && conf.ignore_exception_pattern.include(ex.getClass().getName())) {
                        conf.ignoreExceptionMap.put(key, 1);
                        return true;
                    }
                    conf.ignoreExceptionMap.put(key, -1);
                    return false;

            }
        }
        return false;
    }

    /**
     * Looks up the set of service hashes for which this status is ignored; the url argument
     * receives the service hash when called from endTrace.
     */
    public static boolean ignoreStatus(int status,int url){
        IntSet set = conf.status_ignore_set.get(status);
        if(set == null){
            return false;
        }else{
            return set.contains(url);
        }
    }
}
