/*
 * Sits between error reporting and DataPackSender and applies two limits under one lock on the
 * shared instance. The first is a per-key time of last send, where the key is the error class plus
 * the service name. The second is a count of events sent in the current window, where the window
 * restarts once silent_time has passed since it opened. The limit checks and updates happen while
 * holding the lock; the message, with an optional stack excerpt, is built and sent after the lock
 * is released. Every public entry point first checks the global flag and its own flag.
 */
package valvadex.agent.trace.exception;

import valvadex.agent.Configure;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.EventPack;
import valvadex.util.HashUtil;
import valvadex.util.IntLongLinkedMap;

/**
 * Raises an event for a transaction or outgoing-call error. The same error class in the same
 * service is reported once per exception_alert_silent_time, and at most
 * exception_alert_buffer_size events go out in one such period. Errors lowered to level 10
 * (alert-ignored statuses) raise nothing.
 */
public class ExceptionAlert {
	private static ExceptionAlert instance;

	public static synchronized ExceptionAlert getInstance() {
		if (instance == null) {
			instance = new ExceptionAlert();
		}
		return instance;
	}

	private Configure conf = Configure.getInstance();
	/**
	 * Error key to the time of the last event sent for it.
	 */
	private IntLongLinkedMap lastSent = new IntLongLinkedMap().setMax(1000);
	private long windowStart;
	private int windowCount;

	public void service(TraceContext ctx, ErrorArg arg) {
		if (conf.exception_alert_enabled == false || conf.exception_alert_service_enabled == false)
			return;
		alert("SERVICE_EXCEPTION", ctx, arg, null);
	}

	public void httpc(TraceContext ctx, ErrorArg arg) {
		if (conf.exception_alert_enabled == false || conf.exception_alert_httpc_enabled == false)
			return;
		alert("HTTPC_EXCEPTION", ctx, arg, ctx == null ? null : "target=" + ctx.httpc_url);
	}

	public void httpc(TraceContext ctx, ErrorArg arg, int status, String statusReason) {
		if (conf.exception_alert_enabled == false || conf.exception_alert_httpc_enabled == false)
			return;
		alert("HTTPC_EXCEPTION", ctx, arg, (ctx == null ? "" : "target=" + ctx.httpc_url + " ") + "status=" + status
				+ (statusReason == null ? "" : " " + statusReason));
	}

	private void alert(String title, TraceContext ctx, ErrorArg arg, String extra) {
		// Levels below 20 are dropped before any limit is touched, so they never use up the
		// window.
		if (arg == null || arg.level < 20)
			return;
		try {
			// The class name recorded on the arg comes first, then the exception's class name, and
			// otherwise "unknown".
			String errorClass = arg.className != null ? arg.className
					: arg.exception == null ? "unknown" : arg.exception.getClass().getName();
			String service = ctx == null ? null : ctx.service_name;
			// A transaction with no service name gives a key such as "java.io.IOException@null",
			// so all such errors share one silence.
			int key = HashUtil.hash(errorClass + "@" + service);
			long now = System.currentTimeMillis();
			synchronized (this) {
				// Example: with silent_time 60000 and buffer_size 5, a sixth distinct error within
				// the same 60 seconds is dropped; the window restarts at the first alert 60
				// seconds or more after it opened.
				if (now - windowStart >= conf.exception_alert_silent_time) {
					windowStart = now;
					windowCount = 0;
				}
				long last = lastSent.get(key);
				// A last time of 0 counts as never sent.
				if (last != 0 && now - last < conf.exception_alert_silent_time)
					return;
				if (windowCount >= conf.exception_alert_buffer_size)
					return;
				windowCount++;
				// Updated only when an event will go out, so a suppressed error does not extend
				// its own silence.
				lastSent.put(key, now);
			}

			StringBuilder sb = new StringBuilder();
			sb.append(errorClass);
			if (arg.message != null)
				sb.append(": ").append(arg.message);
			if (service != null)
				sb.append("\nservice=").append(service);
			if (ctx != null)
				sb.append(" txid=").append(ctx.txid);
			if (extra != null)
				sb.append("\n").append(extra);
			if (arg.exception != null && conf.exception_alert_stack_size > 0) {
				StackTraceElement[] se = arg.exception.getStackTrace();
				// At most exception_alert_stack_size frames, counted from the top of the stack.
				for (int i = 0; se != null && i < se.length && i < conf.exception_alert_stack_size; i++) {
					sb.append("\n\tat ").append(se[i]);
				}
			}
			EventPack e = new EventPack();
			e.title = title;
			e.message = sb.toString();
			e.level = arg.level;
			DataPackSender.send(e);
		} catch (Throwable t) {
		}
	}
}
