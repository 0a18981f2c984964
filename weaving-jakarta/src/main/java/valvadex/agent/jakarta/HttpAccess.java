/*
 * Fills a TraceContext from an HTTP request when a trace starts and from the response when it
 * ends, and writes the reply sent when a request is rejected. start derives the service name
 * first, because its hash decides whether the request counts as static content, which ends capture
 * there. Only non-static requests get URL, client, header and cross-service trace data. end
 * records the status, an optional encrypted parameter dump and response headers. Apart from the
 * constructor, every public method catches its own failures.
 */
package valvadex.agent.jakarta;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfUser;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.data.DataTextAgent;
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

public class HttpAccess {
	Configure conf = Configure.getInstance();

	/**
	 * True when a client IP header key is configured, in which case getRemoteAddr reads that
	 * header first. The config observer reassigns it, and getRemoteAddr clears it on failure.
	 */
	private boolean remote_by_header = !StringUtil.isEmpty(conf.trace_http_client_ip_header_key);
	private String http_remote_ip_header_key = conf.trace_http_client_ip_header_key;

	public HttpAccess() {
		// The observer runs on configuration changes. It does nothing when the key is unchanged;
		// otherwise it updates the key and the flag together.
		ConfObserver.add(HttpAccess.class.getName(), new Runnable() {
			public void run() {
				String x = Configure.getInstance().trace_http_client_ip_header_key;
				if (CompareUtil.equals(x, http_remote_ip_header_key))
					return;
				remote_by_header = !StringUtil.isEmpty(x);
				http_remote_ip_header_key = x;
			}
		});
	}

	/**
	 * Returns null for any content type containing "multipart" without reading parameters, and
	 * null on any failure; otherwise it returns the servlet's own parameter value.
	 */
	public String getParameter(HttpServletRequest request, String key) {
		try {
			String ctype = request.getContentType();
			if (ctype != null && ctype.indexOf("multipart") >= 0) {
				return null;
			}
			return request.getParameter(key);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Fills ctx in stages. An exception in any stage silently skips all later stages, which leaves
	 * ctx partly filled.
	 */
	public void start(TraceContext ctx, HttpServletRequest request, HttpServletResponse response) {
		try {
			Configure conf = Configure.getInstance();

			// This must run first, because service_name feeds the hash and every static-content
			// check below.
			setServiceNameFromURI(ctx, request);

			ctx.service_hash = HashUtil.hash(ctx.service_name);

			// Ignored URLs are matched by the hash of the service name. A match marks the request
			// static and skips all further capture.
			if (conf.trace_ignore_url_set.contains(ctx.service_hash)) {
				ctx.isStaticContents = true;
				return;
			}

			if (conf._is_trace_ignore_url_prefix && ctx.service_name.startsWith(conf.trace_ignore_url_prefix)) {
				ctx.isStaticContents = true;
				return;
			}

			ctx.isStaticContents = TraceMain.isStaticContents(ctx.service_name);
			if (ctx.isStaticContents) {
				return;
			}

			ctx.http_url = request.getRequestURL();
			ctx.http_method = request.getMethod();
			ctx.http_query = request.getQueryString();
			ctx.http_content_type = request.getContentType();

			ctx.http_host = request.getHeader("host");

			// The host hash is set only when a Host header is present, and the host text is
			// registered under that hash.
			if (ctx.http_host != null) {
				ctx.http_host_hash = HashUtil.hash(ctx.http_host);
				DataTextAgent.HTTP_DOMAIN.add(ctx.http_host_hash, ctx.http_host);
			}

			try {
				// The client address, taken from the configured header or the socket, is converted
				// to bytes and read as an int from offset 0. If this throws, the client id and the
				// request encoding below are skipped as well.
				ctx.remoteIp = DataInputX.toInt(IPUtil.toBytes(getRemoteAddr(request)), 0);

				// Source of the client id: 1 reuses the IP int, and 2 to 4 come from WClientUtil.
				// Any other value sets 0 and counts no user in MeterUsers.
				switch(ConfUser.wclient_trace_type) {
					case 1:
						ctx.wclientId = ctx.remoteIp;
						MeterUsers.add(ctx.wclientId);
						break;
					case 2:
						ctx.wclientId = WClientUtil.getWCID(request, response, ctx.remoteIp);
						MeterUsers.add(ctx.wclientId);
						break;
					case 3:
						ctx.wclientId = WClientUtil.getWCIDFromHeader(request);
						MeterUsers.add(ctx.wclientId);
						break;					
					case 4:
						ctx.wclientId = WClientUtil.getWCIDCustom(request, response, ConfUser.wclient_jsession_key);
						MeterUsers.add(ctx.wclientId);
						break;					
					default:
						ctx.wclientId=0;
						break;
				}

				// The encoding is set here, before dumpParameter in end reads any parameter. The
				// servlet API ignores this setting once parameters or the body have been read.
				if (conf._has_request_encoding) {
					request.setCharacterEncoding(conf.http_request_encoding);
				}

			} catch (Throwable e) {
				// ignore
			}
			// Referer and User-Agent are stored as hashes, with their text registered in
			// DataTextAgent. User-Agent also keeps the raw string, which the trace id below is
			// built from.
			if (conf.trace_referer_enabled) {
				String referer = request.getHeader("referer");
				if (referer != null) {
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
				// Caller data is read only when the caller POID header is present. The MTID caller
				// header and the SPEC URL header are checked only in that case.
				if(ConfMTrace.mtrace_enabled){
					String poid = request.getHeader(ConfMTrace._trace_mtrace_poid_key);
					if(poid!=null){
						ctx.setCallerPOID(poid);
						if(ConfMTrace.mtid_mtrace_enabled) {
							String mstt = request.getHeader(ConfMTrace._trace_mtrace_caller_key);
							if (mstt !=null) 
								ctx.setTransferMTID_CALLERTX(mstt);
						}
						if (ConfMTrace.stat_mtrace_enabled) {
							String val = request.getHeader(ConfMTrace._trace_mtrace_spec_key1);
							if (val != null && val.length() > 0) {
								ctx.setTransferSPEC_URL1(val);
							}
						}
					}
					if (ConfMTrace._custom_trace_header_enabled) {
						String custid = request.getHeader(ConfMTrace.custom_trace_header_key);
						if (custid != null)
							ctx.customTrace(custid);
					}
					// The id is built from the User-Agent string only while mtid_build_checked is
					// still false, and the flag is then set so that it is not built again.
					if (ctx.mtid_build_checked == false) {
						ctx.mtid = MTraceHelper.createId(ctx.userAgentString);
						ctx.mtid_build_checked = true;
					}
				}
			}catch(Throwable e){}		
			
			if (conf.profile_http_header_enabled
					&& (conf.profile_http_header_url_prefix == null || ctx.service_name
							.startsWith(conf.profile_http_header_url_prefix))) {
				Enumeration en = request.getHeaderNames();
				if (en != null) {
					int start_time = ctx.getElapsedTime();
					int hash = HashUtil.hash("HTTP-HEADERS");
					DataTextAgent.MESSAGE.add(hash, "HTTP-HEADERS");
					MessageStep step = new MessageStep();
					step.hash = hash;
					step.start_time = start_time;
					StringBuilder vb = new StringBuilder();
					while (en.hasMoreElements()) {
						String key = (String) en.nextElement();
						vb.append(key).append("=");
						if (conf.profile_http_header_ignore_keys.hasKey(key) == false) {
							vb.append(StringUtil.limiting(request.getHeader(key), 1024)).append("\n");
						} else {
							vb.append("#\n");
						}
					}
					step.desc = vb.toString();
					ctx.profile.add(step);
				}
			}
			
			// Request-log values go into arrays parallel to the configured key arrays, so value i
			// belongs to key i. Cookie values stay null when the request has no Cookie header.
			if (ReqLogConf.reqlog_enabled) {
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
	 * For example, "/shop/cart;jsessionid=x" becomes "/shop/cart". A ';' at index 0 is not cut,
	 * because x must be above 0.
	 */
	private void setServiceNameFromURI(TraceContext ctx, HttpServletRequest request) {
		String uri = request.getRequestURI();
		try {
			if (uri == null) {
				ctx.service_name = "no-url";
				return;
			} else {
				int x = uri.indexOf(';');
				if (x > 0) {
					uri = uri.substring(0, x);
				}
				// These checks compare object identity. UrlNormProxy runs only when URLPrefixProxy
				// returned the very same String, and origin_url is set only when the final name is
				// a different object from uri.
				if(conf.trace_normalize_enabled){
					ctx.service_name = URLPrefixProxy.normalize(uri);
					if(ctx.service_name == uri) {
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
			// On failure the name falls back to uri, which is already stripped of its ';' part if
			// that step ran.
			ctx.service_name = uri;
		}
	}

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
		}
		return "0.0.0.0";
	}

	/**
	 * The status is read before the parameter dump. Response header values fill arrays parallel to
	 * the configured response header keys, but only when start created a reqlog.
	 */
	public void end(TraceContext ctx, HttpServletRequest request, HttpServletResponse response) {
		try{
			ctx.status = response.getStatus();
			dumpParameter(request, ctx);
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
		} catch(Throwable e) {
		}
	}

		
	/**
	 * These helpers write the rejection to the response. A failure is only logged, with A500 for
	 * body writes and A501 for redirects.
	 */
	public void rejectText(HttpServletResponse response, String text) {
		try {
			PrintWriter pw = response.getWriter();
			pw.println(text);
		} catch (Throwable e) {
			Logger.println("A500", 10, e.getMessage());
		}
	}

	public void rejectHtml(HttpServletResponse response, String html) {
		try {
			response.setContentType(ConfThrottle.throttle_rejected_html_content_type);
			response.setCharacterEncoding("UTF8");
			response.getWriter().println(html);
		} catch (Throwable e) {
			Logger.println("A500", 10, e.getMessage());
		}
	}

	public void rejectUrl(HttpServletResponse response, String url) {
		try {
			response.sendRedirect(url);
		} catch (Throwable e) {
			Logger.println("A501", 10, e.getMessage());
		}
	}

	/**
	 * Dumps only when the feature is enabled and the service name matches the prefix, or when no
	 * prefix is set. A configured key list limits the dump to those keys.
	 */
	private static void dumpParameter(HttpServletRequest request, TraceContext ctx) {
		Configure conf = Configure.getInstance();
		if (conf.profile_http_parameter_enabled
				&& (conf.profile_http_parameter_url_prefix == null || ctx.service_name
						.startsWith(conf.profile_http_parameter_url_prefix))) {

			if (conf.profile_http_parameter_keys != null) {
				doDump(request, ctx, conf.profile_http_parameter_keys);
			} else {
				doDump(request, ctx);
			}
		}
	}

	/**
	 * Writes every parameter as a "name=value" line with the value cut to 1024, encrypts the text,
	 * and appends the step at the profile's tail with the checksum from encryption.
	 */
	private static void doDump(HttpServletRequest request, TraceContext ctx) {
		Enumeration en = request.getParameterNames();
		if (en != null) {
			int start_time = ctx.getElapsedTime();
			int hash = HashUtil.hash("HTTP-PARAMETERS");
			DataTextAgent.MESSAGE.add(hash, "HTTP-PARAMETERS");
			SecureMsgStep step = new SecureMsgStep();
			step.hash = hash;
			step.start_time = start_time;
			StringBuilder vb = new StringBuilder();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				vb.append(key).append("=").append(StringUtil.limiting(request.getParameter(key), 1024)).append("\n");
			}
			BYTE crc = new BYTE();
			step.value = encrypt(vb.toString(), crc);
			step.crc = crc.value;
			ctx.profile.addTail(step);
		}

	}

	/**
	 * Parameters missing from the request are left out. If none is present the text is empty,
	 * encrypt returns null, and the step is still added with a null value.
	 */
	private static void doDump(HttpServletRequest request, TraceContext ctx, String[] keys) {
		int start_time = ctx.getElapsedTime();
		int hash = HashUtil.hash("HTTP-PARAMETERS");
		DataTextAgent.MESSAGE.add(hash, "HTTP-PARAMETERS");
		SecureMsgStep step = new SecureMsgStep();
		step.hash = hash;
		step.start_time = start_time;
		StringBuilder vb = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			String value = request.getParameter(key);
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
	 * Empty input yields null without calling ParamSecurity. getBytes uses the platform default
	 * charset.
	 */
	private static byte[] encrypt(String p, BYTE crc) {
		if (p.length() == 0)
			return null;
		byte[] b = p.getBytes();

		return ParamSecurity.encrypt(b, crc);

	}
}
