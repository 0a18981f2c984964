/*
 * Turns finished request traces into separator-delimited key=value lines and writes them to the
 * daily writer held by ReqLogFile. Callers hand each TraceContext to add, which puts it on a
 * bounded RequestQueue; when put returns false the entry is dropped and counted. The daemon
 * thread's run takes entries one at a time, and process formats each with build and prints it as
 * one line. Drops and write failures are each logged at most once per reqlog_faillog_interval, and
 * the queue capacity follows configuration changes through a ConfObserver callback.
 */
package valvadex.reqlog.file;

import java.io.IOException;
import java.io.PrintWriter;

import valvadex.agent.Logger;
import valvadex.agent.trace.HttpLog;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;
import valvadex.reqlog.ReqLogConf;
import valvadex.reqlog.ReqThread;
import valvadex.util.IPUtil;
import valvadex.util.RequestQueue;
import valvadex.util.StringUtil;

public class ReqLogThread extends Thread implements ReqThread {
    private static ReqLogThread instance;

    /**
     * Synchronized lazy creation; the first call names the thread after this class, marks it
     * daemon and starts it.
     */
    public static synchronized ReqLogThread getInstance() {
        if (instance == null) {
            instance = new ReqLogThread();
            instance.setName(ReqLogThread.class.getName());
            instance.setDaemon(true);
            instance.start();
        }
        return instance;
    }

    /**
     * Starts at construction time, so a drop within the first interval after creation is counted
     * but not logged.
     */
    private long last_log = System.currentTimeMillis();
    private long failcount = 0;
    private long last_write_log = System.currentTimeMillis();
    private long failwrite = 0;
    /**
     * Capacity comes from reqlog_queue_size at construction and is later reset by the observer
     * below.
     */
    private RequestQueue<TraceContext> buffer = new RequestQueue<TraceContext>(ReqLogConf.reqlog_queue_size);

    public ReqLogThread() {
        // Registered under this class name; on a configuration change the existing queue's
        // capacity is reset to the new reqlog_queue_size.
        ConfObserver.add(ReqLogThread.class.getName(), new Runnable() {
            public void run() {
                buffer.setCapacity(ReqLogConf.reqlog_queue_size);
            }
        });
    }

    /**
     * Called by request threads; failcount keeps growing across intervals, so each logged number
     * is the total of drops so far.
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
                // Any Throwable from taking or writing an entry is caught so the loop keeps going;
                // that entry is lost and counted in failwrite.
                TraceContext r = buffer.get();
                process(r);
            } catch (Throwable t) {
                failwrite++;
                long now = System.currentTimeMillis();
                if (now - last_write_log > ReqLogConf.reqlog_faillog_interval) {
                    last_write_log = now;
                    Logger.println("reqlog write fail #" + failwrite + " " + t);
                }
            }
        }
    }

    /**
     * Initializing this field calls ReqLogFile.getInstance, which starts the file thread if it is
     * not running yet.
     */
    private ReqLogFile logFile = ReqLogFile.getInstance();

    private void process(TraceContext r) throws IOException {
        // The field is read once into a local so a concurrent reopen cannot swap the writer
        // partway through; while no file is open the entry is discarded without counting.
        PrintWriter out = logFile.out;
        if (out != null) {
            out.println(build(r));
            // Without flushing, lines stay in the BufferedWriter from ReqLogFile.open until its
            // buffer fills or the writer is closed on rollover.
            if (ReqLogConf.reqlog_write_flush) {
                out.flush();
            }
        }
    }

    private String build(TraceContext x) {
        // The line always starts with stime, the start time derived as endTime minus elapsed; for
        // endTime 1000 and elapsed 250 with separator ',' and etime and elapsed enabled it begins
        // "stime=750,etime=1000,elapsed=250".
        char seperator = ReqLogConf.reqlog_seperator;

        StringBuffer sb = new StringBuffer();

        sb.append("stime=").append(x.endTime - x.elapsed);
        if (ReqLogConf.reqlog_x_etime)
            sb.append(seperator).append("etime=").append(x.endTime);
        if (ReqLogConf.reqlog_x_elapsed)
            sb.append(seperator).append("elapsed=").append(x.elapsed);
        if (ReqLogConf.reqlog_x_url) {
            sb.append(seperator).append("url=").append(x.service_name);
        }
        if (ReqLogConf.reqlog_x_httphost && x.http_host != null)
            sb.append(seperator).append("httphost=").append(x.http_host);
        if (ReqLogConf.reqlog_x_method)
            sb.append(seperator).append("method=").append(x.http_method);
        // A remoteIp of 0 is treated as absent and writes no ip key.
        if (ReqLogConf.reqlog_x_ip && x.remoteIp != 0)
            sb.append(seperator).append("ip=").append(IPUtil.toString(x.remoteIp));
        if (ReqLogConf.reqlog_x_status)
            sb.append(seperator).append("status=").append(x.status);
        if (ReqLogConf.reqlog_x_wcid && x.wclientId != 0)
            sb.append(seperator).append("wcid=").append(x.wclientId);
        if (ReqLogConf.reqlog_x_login && x.login != null)
            sb.append(seperator).append("login=").append(x.login);
        // errMsg can appear only together with errCls; both it and userAgent are cut by
        // StringUtil.limiting to reqlog_value_limit.
        if (ReqLogConf.reqlog_x_error && x.error != null) {
            sb.append(seperator).append("errCls=").append(x.error.className);
            if (ReqLogConf.reqlog_x_errormsg)
                sb.append(seperator).append("errMsg=").append(StringUtil.limiting(x.error.message, ReqLogConf.reqlog_value_limit));
        }
        if (ReqLogConf.reqlog_x_useragent)
            sb.append(seperator).append("userAgent=").append(StringUtil.limiting(x.userAgentString, ReqLogConf.reqlog_value_limit));
        if (ReqLogConf.reqlog_x_txid)
            sb.append(seperator).append("txid=").append(x.txid);
        // The same custid value is written under custid when that flag is on, otherwise under gtid
        // when that flag is on, and not at all when both are off.
        if (x.custid != null) {
            if (ReqLogConf.reqlog_x_custid)
                sb.append(seperator).append("custid=").append(x.custid);
            else if (ReqLogConf.reqlog_x_gtid)
                sb.append(seperator).append("gtid=").append(x.custid);
        }
        // mdepth is written only when mtid is written.
        if (ReqLogConf.reqlog_x_mtid && x.mtid != 0) {
            sb.append(seperator).append("mtid=").append(x.mtid);

            if (ReqLogConf.reqlog_x_mdepth) {
                sb.append(seperator).append("mdepth=").append(x.mdepth);
            }
        }

        if (ReqLogConf.reqlog_x_dbc && x.dbc_time > 0)
            sb.append(seperator).append("dbcTime=").append(x.dbc_time);
        // Each count and its time are written as a pair, and only when the count is above 0.
        if (ReqLogConf.reqlog_x_sql && x.sql_count > 0) {
            sb.append(seperator).append("sqlCnt=").append(x.sql_count);
            sb.append(seperator).append("sqlTime=").append(x.sql_time);
        }
        if (ReqLogConf.reqlog_x_httpc && x.httpc_count > 0) {
            sb.append(seperator).append("httpCallCnt=").append(x.httpc_count);
            sb.append(seperator).append("httpCallTime=").append(x.httpc_time);
        }
        if (ReqLogConf.reqlog_x_rs && x.rs_count > 0) {
            sb.append(seperator).append("rsCnt=").append(x.rs_count);
            sb.append(seperator).append("rsTime=").append(x.rs_time);
        }

        // Header and cookie pairs are written under their own names with no prefix; each value
        // array is indexed by its key array's length, so it must be at least as long, or the
        // resulting exception drops the entry through run's catch.
        if (x.reqlog != null) {
            HttpLog reqlog = x.reqlog;

            if (reqlog.req_header_key != null) {
                int len = reqlog.req_header_key.length;
                for (int i = 0; i < len; i++) {
                    sb.append(seperator).append(reqlog.req_header_key[i]).append("=").append(
                            reqlog.req_header_value[i]);
                }
            }

            if (reqlog.resp_header_key != null) {
                int len = reqlog.resp_header_key.length;
                for (int i = 0; i < len; i++) {
                    sb.append(seperator).append(reqlog.resp_header_key[i]).append("=").append(
                            reqlog.resp_header_value[i]);
                }
            }

            if (reqlog.req_cookie_key != null) {
                int len = reqlog.req_cookie_key.length;
                for (int i = 0; i < len; i++) {
                    sb.append(seperator).append(reqlog.req_cookie_key[i]).append("=").append(
                            reqlog.req_cookie_value[i]);
                }
            }
        }

        return sb.toString();
    }

}
