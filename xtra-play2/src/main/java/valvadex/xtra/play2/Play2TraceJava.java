/*
 * Fills a TraceContext from a Play Java Http.Context when a request starts. It sets the service
 * name and hash, method, host, client IP, client id, user agent and the caller linkage headers,
 * then optionally records all headers. Each optional part sits in its own try block, so a failure
 * there doesn't stop the later parts. A failure outside those blocks ends start early, and its
 * stack trace is printed at most once per 10 seconds.
 */
package valvadex.xtra.play2;

import java.util.Iterator;

import play.mvc.Http;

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

public class Play2TraceJava {
	Configure conf = Configure.getInstance();
	/**
	 * Shared by all instances; holds the time of the last printed stack trace.
	 */
	static long last_log;

	public void start(TraceContext ctx, Object httpCtx) {
		Http.RequestHeader request = null;
		try {
			Http.Context hctx = (Http.Context) httpCtx;
			request = hctx.request();

			// service_name has no query part and is normalized, while http_query keeps the full
			// URI.
			ctx.service_name = Play2Trace.getRequestURI(request.uri());
			ctx.service_hash = HashUtil.hash(ctx.service_name);
			ctx.isStaticContents = TraceMain.isStaticContents(ctx.service_name);
			ctx.http_method = request.method();
			ctx.http_query = request.uri();
			ctx.http_host = Play2Trace.header(request, "host", null);
			if (ctx.http_host != null) {
				ctx.http_host_hash = HashUtil.hash(ctx.http_host);
				// The host text is registered under its hash in HTTP_DOMAIN.
				DataTextAgent.HTTP_DOMAIN.add(ctx.http_host_hash, ctx.http_host);
			}
			try {
				// The address string becomes bytes and then an int read from offset 0. A failure
				// here also skips the client id, because both are in the same try block.
				ctx.remoteIp = DataInputX.toInt(IPUtil.toBytes(getRemoteAddr(request)), 0);
				// Case 1 uses the IP, 2 the VALVADEX cookie with the IP as fallback, 3 a configured
				// header, 4 a configured cookie; any other value disables client counting with id
				// 0.
				switch(ConfUser.wclient_trace_type) {
				case 1:
					ctx.wclientId = ctx.remoteIp;
					MeterUsers.add(ctx.wclientId);
					break;
				case 2:
					ctx.wclientId = WClientUtil.getWCID(request, ctx.remoteIp);
					// MeterUsers.add counts the id only in the cases that set one; the default
					// case counts nothing.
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

			// The user agent is hashed and registered in USERAGENT the same way as the host.
			if (conf.trace_useragent_enabled) {
				try {
					ctx.userAgentString = request.getHeader("User-Agent");
					if (ctx.userAgentString != null) {
						ctx.userAgent = HashUtil.hash(ctx.userAgentString);
						DataTextAgent.USERAGENT.add(ctx.userAgent, ctx.userAgentString);
					}
				} catch (Throwable e) {
				}
			}
			// Static content gets no caller linkage. The MTID and SPEC headers are read only when
			// a caller POID header is present, and each one needs its own flag.
			if (ctx.isStaticContents == false) {
				try {
					if (ConfMTrace.mtrace_enabled) {
						String poid = request.getHeader(ConfMTrace._trace_mtrace_poid_key);
						if (poid != null) {
							ctx.setCallerPOID(poid);
							if (ConfMTrace.mtid_mtrace_enabled) {
								String mstt = request.getHeader(ConfMTrace._trace_mtrace_caller_key);
								if (mstt != null) {
									ctx.setTransferMTID_CALLERTX(mstt);
								}
							}
							if (ConfMTrace.stat_mtrace_enabled) {
								String val = request.getHeader(ConfMTrace._trace_mtrace_spec_key1);
								if (val != null && val.length() > 0) {
									ctx.setTransferSPEC_URL1(val);
								}
							}
						}
					}
				} catch (Throwable e) {
				}
			}
			// Runs last, so service_name is already set for dump's prefix check.
			dump(request, ctx);
		} catch (Throwable t) {
			long now = System.currentTimeMillis();
			// Rate limit: a stack trace is printed only if more than 10000 ms have passed since
			// the last one.
			if (now - last_log > 10000) {
				last_log = now;
				t.printStackTrace();
			}
		}
	}

	private String getRemoteAddr(Http.RequestHeader request) {
		try {
			// A configured header takes precedence; when that header is absent, the socket's
			// remote address is used.
			if (Play2Trace.remote_by_header) {
				String opt = Play2Trace.header(request, Play2Trace.http_remote_ip_header_key, null);
				if (opt == null) {
					return request.remoteAddress();
				} else {
					return opt;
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
	 * Records all request headers as one message step, each value cut to 1024 chars, and only for
	 * service names starting with the configured prefix.
	 */
	private static void dump(Http.RequestHeader req, TraceContext ctx) {
		Configure conf = Configure.getInstance();
		if (conf.profile_http_header_enabled == false) {
			return;
		}
		if (conf.profile_http_header_url_prefix != null) {
			if (ctx.service_name.startsWith(conf.profile_http_header_url_prefix) == false) {
				return;
			}
		}

		Iterator<String> en = req.headers().keySet().iterator();
		if (en != null) {
			// The step is stamped with the elapsed time at the moment of the dump, not at the
			// start of the request.
			int start_time = ctx.getElapsedTime();
			int hash = HashUtil.hash("HTTP-HEADERS");
			DataTextAgent.MESSAGE.add(hash, "HTTP-HEADERS");
			MessageStep step = new MessageStep();
			step.hash = hash;
			step.start_time = start_time;

			StringBuilder vb = new StringBuilder();
			while (en.hasNext()) {
				String key = en.next();
				String value = req.getHeader(key);
				// Each header becomes one "key=value" line; for a repeated name, getHeader gives a
				// single value.
				vb.append(key).append("=").append(StringUtil.limiting(value.toString(), 1024)).append("\n");
			}
			step.desc = vb.toString();
			// Appended at the tail of the profile, after any steps recorded so far.
			ctx.profile.addTail(step);
		}
	}

}
