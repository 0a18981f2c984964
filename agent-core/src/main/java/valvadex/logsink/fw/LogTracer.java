package valvadex.logsink.fw;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.LogSinkPack;
import valvadex.logsink.LineLog;
import valvadex.logsink.zip.ZipSendProxyThread;
import valvadex.util.DateUtil;

/**
 * Turns log lines into LogSinkPacks and ships them, batched through ZipSendProxyThread when
 * logsink_zip_enabled, otherwise one by one. Never blocks: full queues drop the line.
 */
public class LogTracer {

	/**
	 * Also tags the line with the calling thread's transaction when logsink_trace_enabled.
	 */
	public static void send(LineLog line) {
		if (line == null)
			return;
		// The context belongs to the calling thread, so this must run on the thread that produced
		// the line.
		if (ConfLogSink.logsink_trace_enabled) {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null) {
				if (ConfLogSink.logsink_trace_txid_enabled)
					line.fields.put("txid", ctx.txid);
				if (ConfLogSink.logsink_trace_login_enabled && ctx.login != null)
					line.fields.put("login", ctx.login);
				if (ConfLogSink.logsink_trace_httphost_enabled && ctx.http_host != null)
					line.fields.put("httphost", ctx.http_host);
			}
		}
		logdirect(line);
	}

	/**
	 * Sends the line as given; callers have checked their own switches.
	 */
	public static void logdirect(LineLog line) {
		if (line == null)
			return;
		if (ConfLogSink._has_logsink_tags_) {
			// Global tags never replace a tag the line already has.
			for (String[] tag : ConfLogSink.logsink_tags) {
				if (line.tags.get(tag[0]) == null)
					line.tags.put(tag[0], tag[1]);
			}
		}
		String content = line.content;
		// A limit of 0 or less means no cut; with a limit of 100, a 250-character line is sent as
		// its first 100.
		if (content != null && ConfLogSink.logsink_line_size > 0 && content.length() > ConfLogSink.logsink_line_size) {
			content = content.substring(0, ConfLogSink.logsink_line_size);
		}

		LogSinkPack p = new LogSinkPack();
		p.time = line.time > 0 ? line.time : DateUtil.currentTime();
		p.category = line.category;
		// The pack holds the line's own tag and field maps; the global tags added above go with
		// them.
		p.tags = line.tags;
		p.fields = line.fields;
		// Only the pack gets the cut content; line.content is left as it was.
		p.content = content;

		if (ConfLogSink.debug_logsink_enabled) {
			String s = content;
			// The debug limit cuts only the printed copy, not what is sent.
			if (s != null && ConfLogSink.debug_logsink_line_limit > 0 && s.length() > ConfLogSink.debug_logsink_line_limit)
				s = s.substring(0, ConfLogSink.debug_logsink_line_limit);
			Logger.println("LogSink", p.category + " tags=" + p.tags + " fields=" + p.fields + " " + s);
		}

		if (ConfLogSink.logsink_zip_enabled) {
			ZipSendProxyThread.getInstance().add(p);
		} else {
			DataPackSender.sendLogSink(p, false);
		}
	}
}
