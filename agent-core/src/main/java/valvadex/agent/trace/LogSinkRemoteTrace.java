/*
 * Sends rate-limited "#RemoteTrace" line logs to LogTracer for database connection successes and
 * errors, HTTP call successes and failures, and socket errors. Each public method first checks its
 * own ConfLogSink enable flag. It then compares the current time with the last time a log of that
 * kind was sent, and returns early if less than the configured ok or error interval has passed.
 * Database-ok and HTTP logs keep one timestamp per int key in bounded maps, while database errors
 * and socket errors each share a single timestamp across all targets.
 */
package valvadex.agent.trace;

import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.ref.LONG;
import valvadex.lang.step.HttpcStepX;
import valvadex.logsink.LineLog;
import valvadex.logsink.fw.LogTracer;
import valvadex.util.DateUtil;
import valvadex.util.IPUtil;
import valvadex.util.IntKeyLinkedMap;

public class LogSinkRemoteTrace {

	// 성공 로그 기록 간격 최소시간
	// dbc 성공 로그
	static IntKeyLinkedMap<LONG> lastOkDbcTime = new IntKeyLinkedMap<LONG>() {
		protected LONG create(int key) {
			return new LONG();
		}
	}.setMax(1000);

	public static void dbcOk(int dbc_hash) {
		if (ConfLogSink.logsink_rt_dbc_ok_enabled == false) {
			return;
		}

		long now = System.currentTimeMillis();
		LONG last = lastOkDbcTime.intern(dbc_hash);

		// Example with an interval of 10000 ms: last sent at 1000 and now 5000 gives 4000 < 10000,
		// so nothing is sent.
		if (now - last.value < ConfLogSink.logsink_rt_ok_interval) {
			return;
		}
		// The timestamp is updated before the URL lookup, so a hash with no known URL still uses
		// up its interval.
		last.value = now;

		// Resolves the hash to its connection text through DataTextAgent.DbcUrlMap; an unknown
		// hash sends nothing.
		String dbc = DataTextAgent.DbcUrlMap.get(dbc_hash);
		if (dbc == null) {
			return;
		}

		LineLog lineLog = new LineLog();
		lineLog.time = DateUtil.currentTime();
		lineLog.category = "#RemoteTrace";
		lineLog.content = "ok";

		lineLog.tags.put("source", "db");
		lineLog.tags.put("level", "ok");
		lineLog.tags.put("dbc", dbc);

		LogTracer.send(lineLog);
	}

	/**
	 * This single timestamp covers all database errors, so an error on one connection suppresses
	 * errors from every other connection for the interval.
	 */
	static long last_dbc_error = 0;

	public static void dbcError(String message) {
		if (ConfLogSink.logsink_rt_dbc_error_enabled == false) {
			return;
		}

		long now = System.currentTimeMillis();
		/// filter duplicate errors short time
		if (now - last_dbc_error < ConfLogSink.logsink_rt_error_interval) {
			return;
		}
		last_dbc_error = now;

		LineLog lineLog = new LineLog();
		lineLog.time = DateUtil.currentTime();
		lineLog.category = "#RemoteTrace";
		lineLog.content = message;

		lineLog.tags.put("source", "db");
		lineLog.tags.put("level", "error");

		LogTracer.send(lineLog);
	}

	// httpc error
	// 동일한 호출에 대하여 로그 기록 간격 최소시간
	static IntKeyLinkedMap<LONG> lastErrLogTime = new IntKeyLinkedMap<LONG>() {
		protected LONG create(int key) {
			return new LONG();
		}
	}.setMax(100);
	static IntKeyLinkedMap<LONG> lastOkLogTime = new IntKeyLinkedMap<LONG>() {
		protected LONG create(int key) {
			return new LONG();
		}
	}.setMax(100);
	static long last_socket_error = 0;

	/**
	 * Logs an HTTP call that failed by status; step must be non-null because its port, driver and
	 * status are read.
	 */
	public static void httpError(String hostName, String httpcUrl, HttpcStepX step) {
		if (ConfLogSink.logsink_rt_httpc_error_enabled == false) {
			return;
		}

		if (hostName == null)
			return;

		long now = System.currentTimeMillis();
		LONG last = lastErrLogTime.intern(hostName.hashCode());
		if (now - last.value < ConfLogSink.logsink_rt_error_interval) {
			return;
		}
		last.value = now;

		LineLog lineLog = new LineLog();
		lineLog.time = DateUtil.currentTime();
		lineLog.category = "#RemoteTrace";
		lineLog.content = "fail";

		lineLog.tags.put("source", "httpcall");

		lineLog.tags.put("level", "error");
		lineLog.tags.put("target", hostName);
		if (step.port > 0) {
			lineLog.tags.put("port", Integer.toString(step.port));
		}
		if (step.driver != null) {
			lineLog.tags.put("driver", step.driver);
		}

		if (httpcUrl != null) {
			// The path goes into fields, not tags, unlike every other value here.
			lineLog.fields.put("path", httpcUrl);
		}
		lineLog.tags.put("status", Integer.toString(step.status));

		LogTracer.send(lineLog);
	}

	public static void httpError(String hostName, String httpcUrl, HttpcStepX step, Throwable thr) {
		if (ConfLogSink.logsink_rt_httpc_error_enabled == false) {
			return;
		}

		if (hostName == null)
			return;

		long now = System.currentTimeMillis();
		LONG last = lastErrLogTime.intern(hostName.hashCode());
		if (now - last.value < ConfLogSink.logsink_rt_error_interval) {
			return;
		}
		last.value = now;

		LineLog lineLog = new LineLog();
		lineLog.time = DateUtil.currentTime();
		lineLog.category = "#RemoteTrace";
		// Content is the exception message, and the exception tag carries only the short class
		// name from nameOnly, in place of the status tag used by the other overload.
		lineLog.content = thr.getMessage();

		lineLog.tags.put("source", "httpcall");

		lineLog.tags.put("level", "error");
		lineLog.tags.put("target", hostName);
		if (step.port > 0) {
			lineLog.tags.put("port", Integer.toString(step.port));
		}
		if (step.driver != null) {
			lineLog.tags.put("driver", step.driver);
		}

		if (httpcUrl != null) {
			lineLog.fields.put("path", httpcUrl);
		}

		lineLog.tags.put("exception", nameOnly(thr));

		LogTracer.send(lineLog);
	}

	/**
	 * For example, "java.net.ConnectException" gives "ConnectException"; a name with no dot (x is
	 * -1) is returned whole.
	 */
	private static String nameOnly(Throwable thr) {
		String className = thr.getClass().getName();
		int x = className.lastIndexOf('.');
		if (x > 0) {
			return className.substring(x + 1);
		}
		return className;
	}

	public static void socketError(String level, byte[] ip, int port, String message) {
		if (ConfLogSink.logsink_rt_socket_enabled == false) {
			return;
		}

		long now = System.currentTimeMillis();
		// As in dbcError, one shared timestamp covers every ip and port.
		if (now - last_socket_error < ConfLogSink.logsink_rt_error_interval) {
			return;
		}
		last_socket_error = now;

		LineLog lineLog = new LineLog();
		lineLog.time = DateUtil.currentTime();
		lineLog.category = "#RemoteTrace";
		lineLog.content = message;

		lineLog.tags.put("source", "socket");
		lineLog.tags.put("level", level);
		// A null ip or a non-positive port leaves that tag out; the ip bytes are turned into text
		// by IPUtil.
		if (ip != null) {
			lineLog.tags.put("target", IPUtil.toString(ip));
		}
		if (port > 0) {
			lineLog.tags.put("port", Integer.toString(port));
		}

		LogTracer.send(lineLog);
	}

	public static void httpOk(String hostName, HttpcStepX step) {
		if (ConfLogSink.logsink_rt_httpc_ok_enabled == false) {
			return;
		}

		if (hostName == null)
			return;

		long now = System.currentTimeMillis();
		// Uses a map separate from lastErrLogTime and the ok interval, so ok and error logs for
		// the same host never hold each other back.
		LONG last = lastOkLogTime.intern(hostName.hashCode());
		if (now - last.value < ConfLogSink.logsink_rt_ok_interval) {
			return;
		}
		last.value = now;

		LineLog lineLog = new LineLog();
		lineLog.time = DateUtil.currentTime();
		lineLog.category = "#RemoteTrace";
		lineLog.content = "ok";

		lineLog.tags.put("source", "httpcall");

		lineLog.tags.put("level", "ok");

		lineLog.tags.put("status", Integer.toString(step.status));

		lineLog.tags.put("target", hostName);
		if (step.port > 0) {
			lineLog.tags.put("port", Integer.toString(step.port));
		}
		if (step.driver != null) {
			lineLog.tags.put("driver", step.driver);
		}

		LogTracer.send(lineLog);
	}

}
