/*
 * Collects HTTP request and response details into a TraceContext for the agent's tracing. start
 * runs first. It derives the service name from the URI and stops early for ignored or static URLs.
 * Otherwise it records the URL, host, client ip and client id, referer, user agent, multi-trace
 * headers, an optional header dump, and request-log headers and cookies. end, called later with
 * the same context, reads the status, appends an encrypted parameter dump and fills response
 * headers into the request log. The client-ip header key is shared state that a configuration
 * observer refreshes, and the reject methods answer a request with text, HTML or a redirect.
 */
package valvadex.xtra.http;

import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfUser;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.proxy.IHttpTrace;
import valvadex.agent.trace.HttpLog;
import valvadex.agent.trace.MTraceHelper;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceMain;
import valvadex.agent.trace.urlnorm.URLPrefixProxy;
import valvadex.agent.trace.urlnorm.UrlNormProxy;
import valvadex.io.DataInputX;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.SecureMsgStep;
import valvadex.reqlog.ReqLogConf;
import valvadex.util.CompareUtil;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;

public class HttpTrace implements IHttpTrace {

	Configure conf = Configure.getInstance();
	/**
	 * Caches the client-ip header key. The observer registered below replaces the key, and the
	 * flag saying whether to use it, only when the configured key changes, so getRemoteAddr picks
	 * up new settings without a new instance.
	 */
	public HttpTrace() {
		remote_by_header = !StringUtil.isEmpty(conf.trace_http_client_ip_header_key);
		http_remote_ip_header_key = conf.trace_http_client_ip_header_key;
		ConfObserver.add(HttpTrace.class.getName(), new Runnable() {
			public void run() {
				String x = Configure.getInstance().trace_http_client_ip_header_key;
				if (CompareUtil.equals(x, http_remote_ip_header_key) == false) {
					remote_by_header = !StringUtil.isEmpty(x);
					http_remote_ip_header_key = x;
				}
			}
		});
	}

	/**
	 * Returns null for any content type containing "multipart" and for any failure, such as a
	 * request that is not an HttpServletRequest; otherwise it returns the container's value for
	 * the key.
	 */
	public String getParameter(Object req, String key) {
		try {
			HttpServletRequest request = (HttpServletRequest) req;
			String ctype = request.getContentType();
			if (ctype != null && ctype.indexOf("multipart") >= 0) {
				return null;
			}
			return request.getParameter(key);
		} catch (Throwable t) {
			return null;
		}
	}

	public String getHeader(Object req, String key) {
		HttpServletRequest request = (HttpServletRequest) req;
		return request.getHeader(key);
	}

	public void start(TraceContext ctx, Object req, Object res) {
		try {
			Configure conf = Configure.getInstance();
			HttpServletRequest request = (HttpServletRequest) req;
			HttpServletResponse response = (HttpServletResponse) res;

			this.setServiceNameFromURI(ctx, request);
			// The hash of the normalized name is what the full-URL ignore set is checked against.
			ctx.service_hash = HashUtil.hash(ctx.service_name);

			// url full skip
			if (conf.trace_ignore_url_set.contains(ctx.service_hash)) {
				// Each skip path marks the context as static contents and returns before any other
				// request field is filled.
				ctx.isStaticContents = true;
				return;
			}

			// prefix skip
			if (conf._is_trace_ignore_url_prefix) {
				if (ctx.service_name.startsWith(conf.trace_ignore_url_prefix)) {
					ctx.isStaticContents = true;
					return;
				}
			}

			// static skip
			ctx.isStaticContents = TraceMain.isStaticContents(ctx.service_name);
			if (ctx.isStaticContents) {
				return;
			}

			ctx.http_url = request.getRequestURL();
			ctx.http_method = request.getMethod();
			ctx.http_query = request.getQueryString();
			ctx.http_content_type = request.getContentType();

			
			ctx.http_host = request.getHeader("host");
			if (ctx.http_host != null) {
				ctx.http_host_hash = HashUtil.hash(ctx.http_host);
				// Registers the host text under its hash in the HTTP domain text table.
				DataTextAgent.HTTP_DOMAIN.add(ctx.http_host_hash, ctx.http_host);
			}

			try {
				// The client address, from the configured header or the socket, is packed from its
				// bytes into an int. A failure here or in the switch is swallowed by the catch
				// below, so the rest of this block is skipped.
				ctx.remoteIp = DataInputX.toInt(IPUtil.toBytes(this.getRemoteAddr(request)), 0);
				// 1: remote address, 2: cookie, 3: request header, 4: custom session cookie
				switch (ConfUser.wclient_trace_type) {
				case 1:
					ctx.wclientId = ctx.remoteIp;
					MeterUsers.add(ctx.wclientId);
					break;
				case 2:
					// In cookie mode the remote ip is passed as the fallback id for a cookie
					// header that is too long to add another cookie.
					ctx.wclientId = WClientUtil.getWCID(request, response, ctx.remoteIp);
					MeterUsers.add(ctx.wclientId);
					break;
				case 3:
					ctx.wclientId = WClientUtil.getWCIDFromHeader(request);
					MeterUsers.add(ctx.wclientId);
					break;
				case 4:
					ctx.wclientId = WClientUtil.getWCIDCustom(request, response,
							ConfUser.wclient_jsession_key);
					MeterUsers.add(ctx.wclientId);
					break;
				// Any other trace type gives id 0, and that id is not counted in MeterUsers.
				default:
					ctx.wclientId = 0;
				}

				// The encoding is set after the client-id lookup, so it is also skipped when that
				// lookup throws.
				if (conf._has_request_encoding) {
					request.setCharacterEncoding(conf.http_request_encoding);
				}
			} catch (Throwable e) {
			}
			
			if(conf.trace_referer_enabled){
				String referer = request.getHeader("referer");
				if (referer != null) {
					ctx.refererString = referer;
					ctx.referer = HashUtil.hash(referer);
					DataTextAgent.REFERER.add(ctx.referer, referer);
				}
			}

			if (conf.trace_useragent_enabled) {
				String userAgent = request.getHeader("User-Agent");

				if (userAgent != null) {
					ctx.userAgent = HashUtil.hash(userAgent);
					ctx.userAgentString = userAgent;
					DataTextAgent.USERAGENT.add(ctx.userAgent, userAgent);
				}
			}
		
			try{
				if (ConfMTrace.mtrace_enabled) {
					String poid = request.getHeader(ConfMTrace._trace_mtrace_poid_key);
					if (poid != null) {
						// Only when a caller POID header is present are the caller-tx and spec
						// headers read.
						ctx.setCallerPOID(poid);
						if(ConfMTrace.mtid_mtrace_enabled) {
							String mstt = request.getHeader(ConfMTrace._trace_mtrace_caller_key);
							if (mstt != null) {
								ctx.setTransferMTID_CALLERTX(mstt);
							}
						}
						if(ConfMTrace.stat_mtrace_enabled) {
							String val = request.getHeader(ConfMTrace._trace_mtrace_spec_key1);
							if(val != null && val.length() > 0) {
								ctx.setTransferSPEC_URL1(val);
							}
						}
					}
					if(ConfMTrace._custom_trace_header_enabled) {
						String custid = request.getHeader(ConfMTrace.custom_trace_header_key);
						if(custid!=null) {
							ctx.customTrace(custid);
						}
					}
					// The multi-trace id is built once per context and is seeded with the
					// user-agent text, which this method sets only when user-agent tracing is on.
					if (ctx.mtid_build_checked == false) {
						ctx.mtid = MTraceHelper.createId(ctx.userAgentString);
						ctx.mtid_build_checked = true;
					}
				}
			} catch (Throwable e) {
				//ignore
			}

			// profile
			if (conf.profile_http_header_enabled) {
				// url filter
				if (conf.profile_http_header_url_prefix == null
						|| ctx.service_name.startsWith(conf.profile_http_header_url_prefix)) {
					// The service name must start with the configured prefix; a null prefix
					// profiles every URL.
					Enumeration en = request.getHeaderNames();
					String key;
					if (en != null) {
						int start_time = ctx.getElapsedTime();
						int hash = HashUtil.hash("HTTP-HEADERS");
						DataTextAgent.MESSAGE.add(hash, "HTTP-HEADERS");
						MessageStep step = new MessageStep();
						step.hash = hash;
						step.start_time = start_time;
						StringBuilder vb = new StringBuilder();
						while (en.hasMoreElements()) {
							key = (String) en.nextElement();
							vb.append(key).append("=");
							// Header names on the ignore list appear as "name=#" with no value.
							// Other values are cut by StringUtil.limiting at 1024 characters, one
							// name=value pair per line.
							if (conf.profile_http_header_ignore_keys.hasKey(key)) {
								vb.append("#\n");
							} else {
								vb.append(StringUtil.limiting(request.getHeader(key), 1024)).append("\n");
							}
						}
						step.desc = vb.toString();
						ctx.profile.add(step);
					}
				}
			}

			// reqlog
			if (ReqLogConf.reqlog_enabled) {
				// The record is attached to the context so that end can add response headers to
				// the same record.
				HttpLog reqlog = new HttpLog();
				ctx.reqlog = reqlog;
				reqlog.req_header_key = ReqLogConf.reqlog_header;
				if (reqlog.req_header_key != null) {
					int len = reqlog.req_header_key.length;
					reqlog.req_header_value = new String[len];
					for (int i = 0; i < len; i++) {
						reqlog.req_header_value[i] = request.getHeader(reqlog.req_header_key[i]);
					}
				}
				reqlog.req_cookie_key = ReqLogConf.reqlog_cookie;
				if (reqlog.req_cookie_key != null) {
					int len = reqlog.req_cookie_key.length;
					reqlog.req_cookie_value = new String[len];
					// Cookie values are parsed from the raw Cookie header; with no such header the
					// value array stays all null.
					String cookie = request.getHeader("Cookie");
					if (cookie != null) {
						for (int i = 0; i < len; i++) {
							reqlog.req_cookie_value[i] = WClientUtil.parseCookie(cookie, reqlog.req_cookie_key[i]);
						}
					}
				}
			}

		} catch (Throwable e) {
		}
	}

	/**
	 * Example: "/shop/item;jsessionid=1" becomes "/shop/item", while a ';' at index 0 is not cut.
	 * With normalization on, prefix normalization runs first. The context-path normalizer is tried
	 * only when that returns the very same String instance, and any change from the cut URI is
	 * kept in origin_url. A failure falls back to the cut URI; a null URI gives "no-url".
	 */
	private  void setServiceNameFromURI(TraceContext ctx, HttpServletRequest request) {
		String uri = request.getRequestURI();
		try {
			if (uri == null) {
				ctx.service_name = "no-url";
			} else {
				int x = uri.indexOf(';');
				if (x > 0) {
					uri = uri.substring(0, x);
				}
				if (conf.trace_normalize_enabled) {
					ctx.service_name = URLPrefixProxy.normalize(uri);
					if (ctx.service_name == uri) {
						ctx.service_name = UrlNormProxy.normalize(request.getContextPath(), uri);
					}
					if (ctx.service_name != uri) {
						ctx.origin_url = uri;
					}
				} else {
					ctx.service_name = uri;
				}
			}
		} catch (Throwable t) {
			ctx.service_name = uri;
		}
	}

	/**
	 * Written by the constructor, the config observer and getRemoteAddr; when true, the configured
	 * header is tried before the socket address.
	 */
	private boolean remote_by_header;
	private String http_remote_ip_header_key;

	private String getRemoteAddr(HttpServletRequest request) {
		try {
			if (remote_by_header) {
				String addr = request.getHeader(http_remote_ip_header_key);
				return addr != null ? addr : request.getRemoteAddr();
			} else {
				return request.getRemoteAddr();
			}
		} catch (Throwable t) {
			remote_by_header = false;
			return "0.0.0.0";
		}
	}

	private boolean  servlet3 = true;
	
	public void end(TraceContext ctx, Object req, Object res) {
		try {
			HttpServletRequest request = (HttpServletRequest) req;
			HttpServletResponse response = (HttpServletResponse) res;
			// Response getStatus and getHeader exist only from Servlet 3.0; once getStatus has
			// failed it is no longer called.
			if (servlet3) {
				try {
					ctx.status = response.getStatus();
				} catch (Throwable t) {
					servlet3 = false;
				}
			}

			dumpParameter(request, ctx);
			// ctx.reqlog is null when request logging was off during start, so turning it on
			// mid-request adds no response headers.
			if (ReqLogConf.reqlog_enabled && ctx.reqlog != null) {
				HttpLog reqlog = ctx.reqlog;
				reqlog.resp_header_key = ReqLogConf.reqlog_resp_header;
				if (reqlog.resp_header_key != null) {
					int len = reqlog.resp_header_key.length;
					reqlog.resp_header_value = new String[len];
					for (int i = 0; i < len; i++) {
						reqlog.resp_header_value[i] = response.getHeader(reqlog.resp_header_key[i]);
					}
				}
			}
		} catch (Throwable t) {
			// Any failure in end, including a response header read, also stops later status reads.
			servlet3=false;
		}
	}

	public void rejectText(Object res, String text) {
		try {
			HttpServletResponse response = (HttpServletResponse) res;
			PrintWriter pw = response.getWriter();
			pw.println(text);
		} catch (Throwable e) {
			Logger.println("A500",10, e.getMessage());
		}
	}

	public void rejectHtml(Object res, String html) {
		try {
			HttpServletResponse response = (HttpServletResponse) res;
			// The content type comes from the throttle settings, and the charset is set before
			// getWriter is taken, as the servlet API requires for it to apply.
			response.setContentType(ConfThrottle.throttle_rejected_html_content_type);
			response.setCharacterEncoding("UTF8");
			response.getWriter().println(html);
		} catch (Throwable e) {
			Logger.println("A500",10, e.getMessage());
		}
	}

	public void rejectUrl(Object res, String url) {
		try {
			HttpServletResponse response = (HttpServletResponse) res;
			response.sendRedirect(url);
		} catch (Throwable e) {
			Logger.println("A501",10, e.getMessage());
		}
	}
	
	/**
	 * Runs only when parameter profiling is on and the service name passes the optional prefix. A
	 * configured key list limits the dump to those keys; otherwise every parameter name is
	 * written.
	 */
	private static void dumpParameter(HttpServletRequest request, TraceContext ctx) {
		Configure conf = Configure.getInstance();
		if (conf.profile_http_parameter_enabled) {
			// url filter
			if (conf.profile_http_parameter_url_prefix == null
					|| ctx.service_name.startsWith(conf.profile_http_parameter_url_prefix)) {
				if (conf.profile_http_parameter_keys != null) {
					doDump(request, ctx, conf.profile_http_parameter_keys);
				} else {
					doDump(request, ctx);
				}
			}
		}
	}


	/**
	 * Writes one name=value line per parameter, each value being the first one cut at 1024
	 * characters. The text is encrypted, the crc from the holder is stored alongside, and the step
	 * is appended with addTail.
	 */
	private static void doDump(HttpServletRequest request, TraceContext ctx) {
		Enumeration en = request.getParameterNames();
		String key;
		if (en != null) {
			int start_time = ctx.getElapsedTime();
			int hash = HashUtil.hash("HTTP-PARAMETERS");
			DataTextAgent.MESSAGE.add(hash, "HTTP-PARAMETERS");
			SecureMsgStep step = new SecureMsgStep();
			step.hash = hash;
			step.start_time = start_time;
			StringBuilder vb = new StringBuilder();
			while (en.hasMoreElements()) {
				key = (String) en.nextElement();
				vb.append(key).append("=").append(StringUtil.limiting(request.getParameter(key), 1024)).append("\n");
			}
			BYTE crc = new BYTE();
			step.value = encrypt(vb.toString(), crc);
			step.crc = crc.value;
			ctx.profile.addTail(step);
		}
	}

	private static void doDump(HttpServletRequest request, TraceContext ctx, String[] keys) {
		String key;
		String value;
		int start_time = ctx.getElapsedTime();
		int hash = HashUtil.hash("HTTP-PARAMETERS");
		DataTextAgent.MESSAGE.add(hash, "HTTP-PARAMETERS");
		SecureMsgStep step = new SecureMsgStep();
		step.hash = hash;
		step.start_time = start_time;
		StringBuilder vb = new StringBuilder();
		// Keys with no parameter are left out, so when none is present the text is empty and the
		// step carries a null value.
		for (int i = 0; i < keys.length; i++) {
			key = keys[i];
			value = request.getParameter(key);
			if (value != null) {
				vb.append(key).append("=").append(StringUtil.limiting(value, 1024)).append("\n");
			}
		}
		BYTE crc = new BYTE();
		step.value = encrypt(vb.toString(), crc);
		step.crc = crc.value;
		ctx.profile.addTail(step);
	}

	/**
	 * Empty text yields null without calling ParamSecurity, so crc keeps its initial value.
	 * getBytes uses the platform default charset.
	 */
	private static byte[] encrypt(String p, BYTE crc) {
		if (p.length() == 0) {
			return null;
		}
		byte[] b = p.getBytes();
		return ParamSecurity.encrypt(b, crc);
	}

	private static int origin_url_hash = 0;

}
