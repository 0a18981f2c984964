/*
 * Does for the Scala Request API what Play2TraceJava does for the Java one. It fills the
 * TraceContext with service name, host, client IP and id, user agent and caller linkage, and it
 * can record all headers. Headers are read as Scala Options through Play2Trace.header. As in the
 * Java tracer, a failure outside the inner try blocks ends start early, and its stack trace is
 * printed at most once per 10 seconds.
 */
package valvadex.xtra.play2;

import play.api.mvc.Headers;
import play.api.mvc.Request;
import play.api.mvc.RequestHeader;

import scala.Option;
import scala.collection.Iterator;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfUser;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceMain;
import valvadex.io.DataInputX;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;

public class Play2TraceScala {
	Configure conf = Configure.getInstance();
	/**
	 * Separate from Play2TraceJava's field; it rate-limits this class's stack traces.
	 */
	static long last_log;

	public void start(TraceContext ctx, Object req) {
		Request request = null;
		try {
			// A ClassCastException from a non-Request object falls to the outer catch, and nothing
			// else is traced.
			request = (Request) req;

			ctx.service_name = Play2Trace.getRequestURI(request.uri());
			ctx.service_hash = HashUtil.hash(ctx.service_name);
			ctx.isStaticContents = TraceMain.isStaticContents(ctx.service_name);
			ctx.http_method = request.method();
			ctx.http_query = request.uri();
			// The host comes from domain() instead of the raw host header.
			ctx.http_host = request.domain();
			if (ctx.http_host != null) {
				ctx.http_host_hash = HashUtil.hash(ctx.http_host);
				DataTextAgent.HTTP_DOMAIN.add(ctx.http_host_hash, ctx.http_host);
			}
			try {
				// The client id cases match the Java tracer, but the WClientUtil overloads used
				// here take a Scala Request.
				ctx.remoteIp = DataInputX.toInt(IPUtil.toBytes(getRemoteAddr(request)), 0);
				switch(ConfUser.wclient_trace_type) {
				case 1:
					ctx.wclientId = ctx.remoteIp;
					MeterUsers.add(ctx.wclientId);
					break;
				case 2:
					ctx.wclientId = WClientUtil.getWCID(request, ctx.remoteIp);
					MeterUsers.add(ctx.wclientId);
					break;
				case 3:
					ctx.wclientId = WClientUtil.getWCIDFromHeader(request);
					MeterUsers.add(ctx.wclientId);
					break;
				case 4:
					ctx.wclientId = WClientUtil.getWCIDCustom(request, ConfUser.wclient_jsession_key);
					MeterUsers.add(ctx.wclientId);
					break;
				default:
					ctx.wclientId = 0;
					break;
				}
			} catch (Throwable e) {
			}

			if (conf.trace_useragent_enabled) {
				// There is no inner try here, so a failure skips both the caller linkage and the
				// header dump.
				ctx.userAgentString = Play2Trace.header(request, "User-Agent", null);
				if (ctx.userAgentString != null) {
					ctx.userAgent = HashUtil.hash(ctx.userAgentString);
					DataTextAgent.USERAGENT.add(ctx.userAgent, ctx.userAgentString);
				}
			}

			// As in the Java tracer, the caller headers are read only when mtrace_enabled is on.
			if (ctx.isStaticContents == false && ConfMTrace.mtrace_enabled) {
				try {
					String poid = Play2Trace.header(request, ConfMTrace._trace_mtrace_poid_key, null);
					if (poid != null) {
						ctx.setCallerPOID(poid);
						String mstt = Play2Trace.header(request, ConfMTrace._trace_mtrace_caller_key, null);
						// The caller header is read whenever a POID is present, but it is applied
						// only when mtid_mtrace_enabled is on.
						if (mstt != null && ConfMTrace.mtid_mtrace_enabled) {
							ctx.setTransferMTID_CALLERTX(mstt);
						}
						if (ConfMTrace.stat_mtrace_enabled) {
							String val = Play2Trace.header(request, ConfMTrace._trace_mtrace_spec_key1, null);
							if (val != null && val.length() > 0)
								ctx.setTransferSPEC_URL1(val);
						}
					}
				} catch (Throwable e) {
				}

			}
			// Runs after service_name is set, which dump needs for its URL prefix check.
			dump(request, ctx);
		} catch (Throwable t) {
			long now = System.currentTimeMillis();
			if (now - last_log > 10000) {
				last_log = now;
				t.printStackTrace();
			}
		}
	}

	private String getRemoteAddr(RequestHeader request) {
		try {
			if (Play2Trace.remote_by_header) {
				String addr = Play2Trace.header(request, Play2Trace.http_remote_ip_header_key, null);
				if (addr == null) {
					return request.remoteAddress();
				} else {
					return addr;
				}
			} else {
				return request.remoteAddress();
			}
		} catch (Throwable t) {
		}
		Play2Trace.remote_by_header = false;
		return "0.0.0.0";
	}

	/**
	 * Applies the same enable flag and URL prefix filter as the Java dump. It records every header
	 * as one message step, with each value cut to 1024 characters.
	 */
	private static void dump(RequestHeader req, TraceContext ctx) {
		Configure conf = Configure.getInstance();
		if (conf.profile_http_header_enabled == false) {
			return;
		}
		if (conf.profile_http_header_url_prefix != null) {
			if (ctx.service_name.startsWith(conf.profile_http_header_url_prefix) == false) {
				return;
			}
		}
		Headers headers = req.headers();
		Iterator<String> en = headers.keys().iterator();
		if (en != null) {
			int start_time = ctx.getElapsedTime();
			int hash = HashUtil.hash("HTTP-HEADERS");
			DataTextAgent.MESSAGE.add(hash, "HTTP-HEADERS");
			MessageStep step = new MessageStep();
			step.hash = hash;
			step.start_time = start_time;

			StringBuilder vb = new StringBuilder();
			while (en.hasNext()) {
				String key = en.next();
				Option<String> value = headers.get(key);
				// An empty Option is written as an empty value, so the key still appears.
				vb.append(key).append("=").append(StringUtil.limiting(value.isEmpty() ? "" : value.get(), 1024)).append("\n");
			}

			step.desc = vb.toString();
			ctx.profile.addTail(step);
		}
	}


}
