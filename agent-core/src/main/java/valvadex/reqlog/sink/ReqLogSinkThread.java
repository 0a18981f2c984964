/*
 * Sends each finished request trace to LogTracer.logdirect as a LineLog in category DirectReqLog
 * instead of writing a text file. The queue, daemon thread, drop counting and throttled failure
 * logging follow the same pattern as ReqLogThread: add puts on a bounded RequestQueue, run takes
 * entries one at a time, and process builds and hands over each. build fills a fields map keyed by
 * name rather than joining text, and its set of fields differs from the file format: it has
 * referer but no etime or mdepth, and several numeric keys carry a ".n" suffix.
 */
package valvadex.reqlog.sink;

import java.io.IOException;

import valvadex.agent.Logger;
import valvadex.agent.trace.HttpLog;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;
import valvadex.logsink.LineLog;
import valvadex.logsink.fw.LogTracer;
import valvadex.reqlog.ReqLogConf;
import valvadex.reqlog.ReqThread;
import valvadex.util.IPUtil;
import valvadex.util.RequestQueue;
import valvadex.util.StringUtil;

public class ReqLogSinkThread extends Thread implements ReqThread {
    private static ReqLogSinkThread instance;

    /**
     * Synchronized lazy creation; the first call names, daemonizes and starts the thread.
     */
    public static synchronized ReqLogSinkThread getInstance() {
        if (instance == null) {
            instance = new ReqLogSinkThread();
            instance.setName(ReqLogSinkThread.class.getName());
            instance.setDaemon(true);
            instance.start();
        }
        return instance;
    }

    /**
     * Initialized to construction time, so failures in the first interval are counted but not
     * logged.
     */
    private long last_log = System.currentTimeMillis();
    private long failcount = 0;
    private long last_write_log = System.currentTimeMillis();
    private long failwrite = 0;
    /**
     * Capacity is read from reqlog_queue_size now and reset later by the observer in the
     * constructor.
     */
    private RequestQueue<TraceContext> buffer = new RequestQueue<TraceContext>(ReqLogConf.reqlog_queue_size);

    public ReqLogSinkThread() {
        // Keyed by this class name; the callback resizes the existing queue on each configuration
        // change.
        ConfObserver.add(ReqLogSinkThread.class.getName(), new Runnable() {
            public void run() {
                buffer.setCapacity(ReqLogConf.reqlog_queue_size);
            }
        });
    }

    /**
     * A false result from put drops the entry; the running total in failcount appears in the
     * throttled message.
     */
    public void add(TraceContext r) {
        boolean ok = buffer.put(r);
        if (!ok) {
            failcount++;
            long now = System.currentTimeMillis();
            if (now - last_log > ReqLogConf.reqlog_faillog_interval) {
                last_log = now;
                Logger.println("reqlog queue full #" + failcount);
            }
        }
    }

    boolean bRun = true;

    public void run() {
        while (bRun) {
            try {
                // Anything thrown while taking, building or sending is caught here so the thread
                // survives; that entry is lost and counted in failwrite.
                TraceContext r = buffer.get();
                process(r);
            } catch (Throwable t) {
                failwrite++;
                long now = System.currentTimeMillis();
                if (now - last_write_log > ReqLogConf.reqlog_faillog_interval) {
                    last_write_log = now;
                    Logger.println("reqlog sink fail #" + failwrite + " " + t);
                }
            }
        }
    }

    private void process(TraceContext r) throws IOException {
        // Nothing is buffered or retried here; a failure in logdirect surfaces to run as a counted
        // sink failure.
        LogTracer.logdirect(build(r));
    }

    private LineLog build(TraceContext x) {
        LineLog linelog = new LineLog();

        // The record's own time is the end time, while stime holds the start; for endTime 1000 and
        // elapsed 250, time is 1000 and stime is 750.
        linelog.time = x.endTime;
        linelog.category = "DirectReqLog";
        linelog.fields.put("stime", x.endTime - x.elapsed);

        // Numeric measures use keys ending in ".n", such as elapsed.n, dbcTime.n and sqlCnt.n,
        // while stime, status, wclient and mtid keep plain names.
        if (ReqLogConf.reqlog_x_elapsed)
            linelog.fields.put("elapsed.n", x.elapsed);
        if (ReqLogConf.reqlog_x_url) {
            linelog.fields.put("url", x.service_name);
        }
        if (ReqLogConf.reqlog_x_referer && x.refererString != null)
            linelog.fields.put("referer", x.refererString);
        if (ReqLogConf.reqlog_x_httphost && x.http_host != null)
            linelog.fields.put("httphost", x.http_host);
        if (ReqLogConf.reqlog_x_method)
            linelog.fields.put("method", x.http_method);
        // A remoteIp of 0 is treated as absent and adds no ip field.
        if (ReqLogConf.reqlog_x_ip && x.remoteIp != 0)
            linelog.fields.put("ip", IPUtil.toString(x.remoteIp));
        if (ReqLogConf.reqlog_x_status)
            linelog.fields.put("status", x.status);
        if (ReqLogConf.reqlog_x_wcid && x.wclientId != 0)
            linelog.fields.put("wclient", x.wclientId);
        if (ReqLogConf.reqlog_x_login && x.login != null)
            linelog.fields.put("login", x.login);
        // errMsg is added only when errCls is; it and userAgent are cut to reqlog_value_limit by
        // StringUtil.limiting.
        if (ReqLogConf.reqlog_x_error && x.error != null) {
            linelog.fields.put("errCls", x.error.className);
            if (ReqLogConf.reqlog_x_errormsg)
                linelog.fields.put("errMsg", StringUtil.limiting(x.error.message, ReqLogConf.reqlog_value_limit));
        }
        if (ReqLogConf.reqlog_x_useragent)
            linelog.fields.put("userAgent", StringUtil.limiting(x.userAgentString, ReqLogConf.reqlog_value_limit));
        if (ReqLogConf.reqlog_x_txid)
            linelog.fields.put("txid", x.txid);
        // custid goes under custid when enabled, otherwise under gtid when enabled, and is omitted
        // when both flags are off.
        if (x.custid != null) {
            if (ReqLogConf.reqlog_x_custid)
                linelog.fields.put("custid", x.custid);
            else if (ReqLogConf.reqlog_x_gtid)
                linelog.fields.put("gtid", x.custid);
        }
        // Only mtid is recorded here; no depth field is added.
        if (ReqLogConf.reqlog_x_mtid && x.mtid != 0)
            linelog.fields.put("mtid", x.mtid);

        if (ReqLogConf.reqlog_x_dbc && x.dbc_time > 0)
            linelog.fields.put("dbcTime.n", x.dbc_time);
        // Each count and its time are added as a pair, and only when the count is above 0.
        if (ReqLogConf.reqlog_x_sql && x.sql_count > 0) {
            linelog.fields.put("sqlCnt.n", x.sql_count);
            linelog.fields.put("sqlTime.n", x.sql_time);
        }
        if (ReqLogConf.reqlog_x_httpc && x.httpc_count > 0) {
            linelog.fields.put("httpCallCnt.n", x.httpc_count);
            linelog.fields.put("httpCallTime.n", x.httpc_time);
        }
        if (ReqLogConf.reqlog_x_rs && x.rs_count > 0) {
            linelog.fields.put("rsCnt.n", x.rs_count);
            linelog.fields.put("rsTime.n", x.rs_time);
        }

        // Header and cookie names become field keys as they are; each value array is indexed by
        // its key array's length and must be at least as long, or the exception drops the entry
        // through run's catch.
        if (x.reqlog != null) {
            HttpLog reqlog = x.reqlog;

            if (reqlog.req_header_key != null) {
                int len = reqlog.req_header_key.length;
                for (int i = 0; i < len; i++) {
                    linelog.fields.put(reqlog.req_header_key[i], reqlog.req_header_value[i]);
                }
            }

            if (reqlog.resp_header_key != null) {
                int len = reqlog.resp_header_key.length;
                for (int i = 0; i < len; i++) {
                    linelog.fields.put(reqlog.resp_header_key[i], reqlog.resp_header_value[i]);
                }
            }

            if (reqlog.req_cookie_key != null) {
                int len = reqlog.req_cookie_key.length;
                for (int i = 0; i < len; i++) {
                    linelog.fields.put(reqlog.req_cookie_key[i], reqlog.req_cookie_value[i]);
                }
            }
        }

        return linelog;
    }

}
