/*
 * Traces server transactions: it opens a trace context per HTTP request or named application
 * transaction, fills it with request details, and on completion turns it into a TxRecord that is
 * added to the meter and sent as a profile. startHttpTx pairs with endHttpTx, and startTx pairs
 * with endTx. The closed flag on the context makes a second end call a no-op, so reject can end a
 * request early and the caller's later end is harmless. startChild/endChild and
 * startBranch/endBranch copy a parent's identity into a context on another thread and merge its
 * counters and steps back. All state is static: the configuration singleton, the meter, the lazily
 * built child-step hash and the reject-log timestamp.
 */
package valvadex.agent.api.trace;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginAppServiceEnd;
import valvadex.agent.plugin.PluginAppServiceStart;
import valvadex.agent.plugin.PluginHttpServiceEnd;
import valvadex.agent.plugin.PluginHttpServiceStart;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.Alert;
import valvadex.agent.trace.MTraceHelper;
import valvadex.agent.trace.RejectUtil;
import valvadex.agent.trace.Throttle;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.agent.trace.TraceMain;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.agent.trace.urlnorm.URLPrefixProxy;
import valvadex.agent.trace.urlnorm.UrlNormProxy;
import valvadex.io.DataInputX;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.ref.BYTE;
import valvadex.lang.service.TxRecord;
import valvadex.lang.service.WebMethod;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SecureMsgStep;
import valvadex.notice.REQUEST_REJECT;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.reqlog.ReqLogConf;
import valvadex.reqlog.ReqLogProxy;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.IntSet;
import valvadex.util.KeyGen;
import valvadex.util.LinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

/**
 * Stateless apart from static fields; every method works on a TraceContext passed in or found
 * through TraceContextManager.
 */
public class TxTrace {
	protected static Configure conf = Configure.getInstance();

	/**
	 * Values are weak references, so this map does not keep finished contexts alive; the cap given
	 * to setMax is read once, when the class loads.
	 */
	public static LinkedMap<Object, WeakReference<TraceContext>> txTraceMap = new LinkedMap<Object, WeakReference<TraceContext>>().setMax(conf.trace_attach_link_max);

	/**
	 * Renames the current thread's transaction, keeping hash and name in step; a null name or a
	 * thread with no context leaves everything unchanged.
	 */
	public void service(String name){
		if(name == null){
			return;
		}
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			ctx.service_hash = HashUtil.hash(name);
			ctx.service_name = name;
		}
	}
	/**
	 * Returns null when tracing is disabled or anything fails, so callers must pass a possibly
	 * null stat on to reject and endHttpTx, which both accept null.
	 */
	public static TxStat startHttpTx(Request req, Response res) {

		if (conf.transaction_enabled == false)
			return null;

		try {
			TraceContext ctx = new TraceContext(conf._profile_collecting_mode);
			ctx.thread = Thread.currentThread();
			ctx.txid = KeyGen.next();

			//start_timestamp는 트랜잭션의 시작시간으로 설정된다.
			ctx.resetStartTime();
			// When disabled, start_cpu keeps its default, and endHttpTx then skips cpuTime because
			// it computes it only for start_cpu > 0; the same holds for malloc.
			if(conf.trace_cpu_endpoint_enabled)
				ctx.start_cpu = SysJMX.getCurrentThreadCPU();
			if(conf.trace_malloc_endpoint_enabled)
				ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
			// for Async Support
			TraceContextManager.startAsync(ctx);

			startHttpReal(ctx, req, res);

			// startHttpReal swallows its own errors, and getRequestURI is read outside the inner
			// try of setServiceNameFromURI, so the name can still be null here.
			if (ctx.service_name == null)
				ctx.service_name = "Non-URI";
			TxStat stat = new TxStat(ctx, req, res);

			// Static contents get a stat but no start plugin, and endHttpTx later sends nothing
			// for them.
			if (ctx.isStaticContents == false) { // pointcut HttpService Start
				PluginHttpServiceStart.process(ctx, req, res);
			}
			return stat;
		} catch (Throwable t) {
			Logger.println("A118", 10, "fail to deploy ", t);
			return null;
		}
	}

	private static MeterService meter = MeterService.getInstance();

	private static int origin_url_hash;
	static {
		origin_url_hash = 0;
	}

	/**
	 * Marks the request as static contents in three ways: by hash in the ignore set, by the ignore
	 * prefix, or by TraceMain's check. It returns at the first match, before URL, method, host, IP
	 * and headers are read, so those fields stay unset. Every error is swallowed, so the context
	 * may be only partly filled.
	 */
	private static void startHttpReal(TraceContext ctx, Request request, Response response) {
		try {
            // Counted first, so arrivals include static and ignored URLs.
            meter.arrival++;
            setServiceNameFromURI(ctx, request);
			// The ignore set holds hashes, so the hash must exist before the check below.
			ctx.service_hash = HashUtil.hash(ctx.service_name);

            if (conf.trace_ignore_url_set.contains(ctx.service_hash)) {
                ctx.isStaticContents = true;
                return;
            }

            if (conf._is_trace_ignore_url_prefix && ctx.service_name.startsWith(conf.trace_ignore_url_prefix)) {
                ctx.isStaticContents = true;
                return;
            }
            ctx.isStaticContents = TraceMain.isStaticContents(ctx.service_name);
            if (ctx.isStaticContents)
                return;

			ctx.http_url = request.getRequestURL();
			ctx.http_method = request.getMethod();
			ctx.http_query = request.getQueryString();
			ctx.http_content_type = request.getContentType();
			ctx.http_host = request.getHeader("host");
			if (ctx.http_host != null) {
				ctx.http_host_hash = HashUtil.hash(ctx.http_host);
				DataTextAgent.HTTP_DOMAIN.add(ctx.http_host_hash, ctx.http_host);
			}

			// The address string, which may come from a configured header, is turned into bytes
			// and read as an int from offset 0.
			ctx.remoteIp = DataInputX.toInt(IPUtil.toBytes(getRemoteAddr(request)), 0);
			ctx.wclientId = request.getWClientId();

			// Set at the start, so the parameter reads in endHttpTx (doDump, addServiceName) use
			// this encoding.
			if(conf._has_request_encoding )
				request.setCharacterEncoding(conf.http_request_encoding);

			if (conf.trace_referer_enabled) {
				String referer = request.getHeader("referer");
				if (referer != null) {
					ctx.referer = HashUtil.hash(referer);
					DataTextAgent.REFERER.add(ctx.referer, referer);
				}
			}
			{
				String userAgent = request.getHeader("User-Agent");
				if (userAgent != null) {
					ctx.userAgent = HashUtil.hash(userAgent);
					ctx.userAgentString = userAgent;
					DataTextAgent.USERAGENT.add(ctx.userAgent, userAgent);
				}
			}
			if (ConfMTrace.mtrace_enabled) {
				mtrace(ctx, request);
			}

			if (conf.profile_http_header_enabled) {
				// A null prefix means every URL qualifies; otherwise the name must start with it.
				if (conf.profile_http_header_url_prefix == null || ctx.service_name.startsWith(conf.profile_http_header_url_prefix)) {
					traceHttpHeader(ctx, request);
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Builds one MessageStep dated at the current elapsed time, whose desc holds one line per
	 * header with each value cut at 1024 chars; for example, host and accept headers give
	 * "host=a\naccept=b\n". No step is added when the enumeration is null.
	 */
	private static void traceHttpHeader(TraceContext ctx, Request request) {
		Enumeration en = request.getHeaderNames();
		if (en != null) {
			int start_time = ctx.getElapsedTime();

			int hash = HashUtil.hash("HTTP-HEADERS");
			DataTextAgent.MESSAGE.add(hash, "HTTP-HEADERS");

			MessageStep step = new MessageStep();
			step.hash = hash;
			step.start_time = start_time;

			StringBuilder vb = new StringBuilder();
			String key;
			// With no ignore keys, it takes the loop without per-key lookups; otherwise a header
			// is kept only if its name is not a key in the ignore set.
			if (conf.profile_http_header_ignore_keys.size() == 0) {
				while (en.hasMoreElements()) {
					key = (String) en.nextElement();
					vb.append(key).append("=").append(
							StringUtil.limiting(request.getHeader(key), 1024)).append("\n");
				}
			} else {// ignore keys
				while (en.hasMoreElements()) {
					key = (String) en.nextElement();
					if (conf.profile_http_header_ignore_keys.hasKey(key) == false)
						vb.append(key).append("=").append(
								StringUtil.limiting(request.getHeader(key), 1024)).append("\n");
				}

			}
			step.desc = vb.toString();
			ctx.profile.add(step);
		}
	}

	/**
	 * Caller and spec headers are read only when the POID header is present; the custom trace
	 * header is independent of it.
	 */
	private static void mtrace(TraceContext ctx, Request request) {
		String poid = request.getHeader(ConfMTrace._trace_mtrace_poid_key);
		if (poid != null) {
			ctx.setCallerPOID(poid);
			String mstt = request.getHeader(ConfMTrace._trace_mtrace_caller_key);
			if (mstt != null) {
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
			if (custid != null) {
				ctx.customTrace(custid);
			}
		}
		
		// If nothing above marked the id as built, one is derived from the user-agent string; the
		// flag stops a second build, and startChild sets it so children reuse the parent's mtid.
		if (ctx.mtid_build_checked == false) {
            ctx.mtid = MTraceHelper.createId(ctx.userAgentString);
            ctx.mtid_build_checked = true;
        }
	}

	/**
	 * Path parameters after the first ';' are dropped only when ';' is not the first char, e.g.
	 * "/a/b;jsessionid=1" becomes "/a/b". A null URI gives "no-url".
	 */
	private static void setServiceNameFromURI(TraceContext ctx, Request request) {
		String uri = request.getRequestURI();
		try {
			if (uri == null) {
				ctx.service_name = "no-url";
			} else {
				int x = uri.indexOf(';');
				if (x > 0) {
					uri = uri.substring(0, x); // strip path parameters
				}
				// The normalizers are compared by reference: if the prefix normalizer returns the
				// same object, the generic one is tried. origin_url is kept only when the final
				// object differs from the stripped URI.
				if (conf.trace_normalize_enabled) {
					ctx.service_name = URLPrefixProxy.normalize(uri);
					if (ctx.service_name == uri) {
						ctx.service_name = UrlNormProxy.normalize(uri);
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

	private static String getRemoteAddr(Request request) {
		try {
			if (conf.has_client_ip_header_key) {
				String addr = request.getHeader(conf.trace_http_client_ip_header_key);
				return addr != null ? addr : request.getRemoteAddr();
			} else {
				return request.getRemoteAddr();
			}
		} catch (Throwable t) {
		}
		return "0.0.0.0";
	}

	/**
	 * With a null stat, a throwable is recorded on the thread's context only when that context has
	 * no error set; no record is sent on that path.
	 */
	public static void endHttpTx(TxStat stat, Throwable thro) {
		try {
			if (stat == null) {
				if (thro == null) {
					return;
				}
				try {
					TraceContext ctx = TraceContextManager.getLocalContext();
					if (ctx != null) {
						if (ctx.error == null) {
							ctx.exception = thro;
							if (conf.profile_exception_stack) {
								ctx.profile(thro);
							}
						}
					}
				} catch (Throwable e) {
				}
				return;
			}
			TraceContext ctx = stat.ctx;
			if (ctx == null)
				return;
			// reject ends the transaction with REJECT, so the caller's later normal endHttpTx
			// returns here.
			if (ctx.closed)
				return;// 중복호출 방어코드

			ctx.closed = true;
			// Static contents are only released from async tracking; no record, meter entry or
			// profile is produced.
			if (ctx.isStaticContents) {
				TraceContextManager.endAsync(ctx.txid);
				return;
			}

			ctx.status = stat.response.getStatus();

			// Reads the current singleton into a local that shadows the static field for the rest
			// of this method.
			Configure conf = Configure.getInstance();
			if (conf.profile_http_parameter_enabled) {
				if (conf.profile_http_parameter_url_prefix == null
						|| ctx.service_name.startsWith(conf.profile_http_parameter_url_prefix)) {

					if (conf.profile_http_parameter_keys != null)
						doDump(stat.request, ctx, conf.profile_http_parameter_keys);
					else
						doDump(stat.request, ctx);
				}
			}
			// Runs before the record takes service_hash, so a name extended with "$key=value" is
			// what gets reported.
			addServiceName(ctx, stat.request);
			// Unlike the null-stat path, this throwable replaces any earlier exception.
			if (thro != null) {
				ctx.exception = thro;
				if (conf.profile_exception_stack) {
					ctx.profile(thro);
				}
			}
			PluginHttpServiceEnd.process(ctx, stat.request, stat.response);

			TraceContextManager.endAsync(ctx.txid);

			SecurityMaster secu = SecurityMaster.getInstance();
			DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);

			ProfilePack profile = new ProfilePack();
			TxRecord tx = new TxRecord();
			tx.txid = ctx.txid;

			// A negative elapsed time is clamped to 0 in both the record and the context.
			tx.endTime = ctx.endTime = DateUtil.currentTime();
			tx.elapsed = ctx.elapsed = ctx.getElapsedTime();
			if (tx.elapsed < 0) {
				ctx.elapsed = tx.elapsed = 0;
			}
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
			if(conf.profile_origin_url_enabled){ 
				tx.originUrl = ctx.origin_url;
			}
			tx.cipher = ParamSecurity.keyHash;

			if(ctx.start_cpu>0)
				tx.cpuTime = (int)(SysJMX.getCurrentThreadCPU()-ctx.start_cpu);
			if(ctx.start_malloc>0)
				tx.malloc = SysJMX.getCurrentThreadAllocBytes()-ctx.start_malloc;
			tx.sqlCount = ctx.sql_count;
			tx.sqlTime = ctx.sql_time;
			tx.sqlFetchCount = ctx.rs_count;
			tx.sqlFetchTime = (int)ctx.rs_time;
			tx.dbcTime = ctx.dbc_time;

			// Classification order: an explicit ctx.error wins. Otherwise a non-ignored exception
			// is stored hash-only at level 10 when it is a business exception, and as a full error
			// at level 20 when it is not. Otherwise a custom leak gives level 20. Last, the HTTP
			// status check runs when enabled. An ignored exception falls through to the leak and
			// status branches.
			if (ctx.error != null) {
				tx.error = ctx.error.txErrorCode;
				tx.errorLevel = ctx.error.level;
			} else {
				if (ctx.exception != null && isIgnoreException(ctx.exception) == false) {
					if (isBizException(ctx.exception)) {
						tx.error = StatError.getInstance().addHashOnly(ctx.exception, ctx.exception.getMessage());
						tx.errorLevel = 10;
					} else {
						ErrorArg arg = new ErrorArg();
						arg.exception = ctx.exception;
						arg.message = ctx.exception.getMessage();
						arg.status = ctx.status;
                        arg.setTraceCtx(ctx);
						tx.error = StatError.getInstance().addError(arg);
						tx.errorLevel = 20;
					}
				} else {
					if (ctx.customLeak > 0) {
						ErrorArg arg = new ErrorArg();
						arg.exception = VALVADEX_ERROR.custom_leak;
						arg.message = VALVADEX_ERROR.custom_leak.getMessage();
						arg.status = ctx.status;
                        arg.setTraceCtx(ctx);
						tx.error = StatError.getInstance().addError(arg);
						tx.errorLevel = 20;
					} else if (conf.transaction_status_error_enable) {
						checkTxStatus(ctx, tx);
					}
				}
			}
			tx.domain = ctx.http_host_hash;
			tx.referer = ctx.referer;

			tx.httpcCount = ctx.httpc_count;
			tx.httpcTime = ctx.httpc_time;
			tx.status = ctx.status;
			// Only method names found in WebMethod.names are mapped; others leave http_method
			// unset.
			if (ctx.http_method != null && WebMethod.names.containsKey(ctx.http_method)) {
				tx.http_method = WebMethod.names.get(ctx.http_method);
			}
			tx.fields = ctx.fields;

			MeterService.getInstance().add(tx);

			profile.oid = secu.OID;
			profile.transaction = tx;
			profile.time = tx.endTime;

			// The flag is true only when the throwable is the shared REJECT instance.
			DataProfileAgent.sendProfile(ctx, profile, thro == REJECT);

			if (ReqLogConf.reqlog_enabled) {
				ReqLogProxy.put(ctx);
			}

		} catch (Throwable e) {
			Logger.println("A122", 10, e);
		}
	}

	/**
	 * Only 4xx and 5xx statuses are considered: 404 and 503 give 4 and 5, while 302 gives 3 and is
	 * skipped. A status is skipped when it is in the global ignore set or when this service hash
	 * is ignored for it.
	 */
	private static void checkTxStatus(TraceContext ctx, TxRecord tx) {
		switch (ctx.status / 100) {
		case 4:
		case 5:
			if (conf.status_ignore.contains(ctx.status))
				break;
			if (ignoreStatus(ctx.status, ctx.service_hash))
				break;

			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.status_error;
			arg.message = "Status " + ctx.status;
			arg.status = ctx.status;
            arg.setTraceCtx(ctx);
			tx.error = StatError.getInstance().addError(arg);

			// In mode 2 the error is still recorded, but the record and the alert are lowered to
			// level 10 for ignored statuses or URLs.
			if (conf.transaction_status_error_mode == 2) {

				if (conf.status_alert_ignore.contains(ctx.status)) {
					arg.level = 10;
				} else {
					if (ignoreStatusAlert(ctx.status, ctx.service_hash)) {
						arg.level = 10;
					}
				}
			}
			// Outside mode 2 the level stays whatever ErrorArg set.
			tx.errorLevel = arg.level;
			// The alert gets the same arg, so a level lowered above applies to the alert as well.
			if (conf.exception_alert_status_error_enabled) {
				ExceptionAlert.getInstance().service(ctx, arg);
			}
			break;
		}
	}

	/**
	 * Looks up the set of service hashes ignored for one status; a status with no set ignores
	 * nothing. For example, if 404 maps to the hash of "/health", only that URL's 404s are
	 * skipped.
	 */
	private static boolean ignoreStatus(int status, int url) {

		IntSet set = conf.status_ignore_set.get(status);
		if (set == null)
			return false;
		return set.contains(url);
	}

	private static boolean ignoreStatusAlert(int status, int url) {

		IntSet set = conf.status_alert_ignore_set.get(status);
		if (set == null)
			return false;
		return set.contains(url);
	}

	/**
	 * One shared instance; endHttpTx and endTx test for it by identity to flag rejected
	 * transactions.
	 */
	protected static Error REJECT = new REQUEST_REJECT("rejected request");

	/**
	 * Limits reject failure logs to one per hour.
	 */
	protected static long last_log;

	/**
	 * Dumps every parameter, each value cut at 1024 chars, into an encrypted step appended at the
	 * tail of the profile; with no parameters, the step's value is null.
	 */
	private static void doDump(Request request, TraceContext ctx) {
		Enumeration en = request.getParameterNames();
		if (en == null)
			return;
		int start_time = ctx.getElapsedTime();

		int hash = HashUtil.hash("HTTP-PARAMETERS");
		DataTextAgent.MESSAGE.add(hash, "HTTP-PARAMETERS");

		SecureMsgStep step = new SecureMsgStep();
		step.hash = hash;
		step.start_time = start_time;

		StringBuilder vb = new StringBuilder();
		String key;
		while (en.hasMoreElements()) {
			key = (String) en.nextElement();
			vb.append(key).append("=").append(
					StringUtil.limiting(request.getParameter(key), 1024)).append("\n");
		}

		BYTE crc = new BYTE();
		step.value = encrypt(vb.toString(), crc);
		step.crc = crc.value;

		ctx.profile.addTail(step);
	}

	/**
	 * Dumps only the configured keys that have a value, in configured order; keys with no value
	 * are skipped without a line.
	 */
	private static void doDump(Request request, TraceContext ctx, String[] keys) {
		int start_time = ctx.getElapsedTime();

		int hash = HashUtil.hash("HTTP-PARAMETERS");
		DataTextAgent.MESSAGE.add(hash, "HTTP-PARAMETERS");

		SecureMsgStep step = new SecureMsgStep();
		step.hash = hash;
		step.start_time = start_time;

		StringBuilder vb = new StringBuilder();
		String key;
		for (int i = 0; i < keys.length; i++) {
			key = keys[i];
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
	 * An empty string returns null without encrypting; otherwise the bytes use the platform
	 * default charset, and the crc comes back through the BYTE holder.
	 */
	private static byte[] encrypt(String p, BYTE crc) {
		if (p.length() == 0)
			return null;
		byte[] b = p.getBytes();
		b = ParamSecurity.encrypt(b, crc);
		return b;
	}

	/**
	 * Appends "$key=value" for the configured parameter and then the header, adding the base name
	 * only once. With name "/order", parameter cmd=list and header X-Tx=a, the result is
	 * "/order$cmd=list$X-Tx=a"; the hash is then recomputed.
	 */
	private static void addServiceName(TraceContext ctx, Request req) {
		try {
			if (conf._has_transaction_name_key == false)
				return;

			StringBuilder sb = new StringBuilder();
			if (conf.trace_transaction_name_key != null) {
				String v = req.getParameter(conf.trace_transaction_name_key);
				if (v != null) {
					if (sb.length() == 0)
						sb.append(ctx.service_name);
					sb.append('$').append(conf.trace_transaction_name_key).append("=").append(v);
				}
			}
			if (conf.trace_transaction_name_header_key != null) {
				String v = req.getHeader(conf.trace_transaction_name_header_key);
				if (v != null) {
					if (sb.length() == 0)
						sb.append(ctx.service_name);
					sb.append('$').append(conf.trace_transaction_name_header_key).append(
							"=").append(v);
				}
			}
			if (sb.length() > 0) {
				ctx.service_name = sb.toString();
				ctx.service_hash = HashUtil.hash(ctx.service_name);
			}
		} catch (Throwable t) {
			Logger.println("A121", 10, t);
		}
	}

	/**
	 * Matches by the hashCode of the exact class name, so a subclass of a listed exception does
	 * not match.
	 */
	private static boolean isBizException(Throwable ex) {
		return conf._enable_biz_exceptions
				&& conf.biz_exceptions.contains(ex.getClass().getName().hashCode());
	}

	private static boolean isIgnoreException(Throwable ex) {
		return conf._enable_ignore_exceptions
				&& conf.ignore_exceptions.contains(ex.getClass().getName().hashCode());
	}

	/**
	 * Returns REJECT after writing the response and ending the transaction, or null to let the
	 * request go on. Blocking is checked per service and client IP first. The second check rejects
	 * when active contexts exceed throttle_limit and the service is not on the passing list. Mode
	 * 1 sends HTML, mode 2 redirects, and any other mode sends a message.
	 */
	public static Error reject(TxStat stat, Request req, Response res) {
		if (ConfThrottle.throttle_enabled == false)
			return null;

		try {
			if (stat == null || req == null || res == null)
				return null;

			if (stat.ctx.isStaticContents)
				return null;
			TraceContext ctx = stat.ctx;

			if (Throttle.isBlocking(ctx.service_hash, ctx.remoteIp)) {
				switch (ConfThrottle.throttle_blocked_mode) {
				case 1: // normal html
					res.sendHtml(ConfThrottle.throttle_blocked_html.contents);
					break;
				case 2:
					res.sendRedirect(RejectUtil.getRejectUrl(ConfThrottle.throttle_blocked_forward, stat.ctx));
                    break;
				default: {
					res.sendMessage(ConfThrottle.throttle_blocked_message);
				}
					break;
				}
				endHttpTx(stat, REJECT);

				if (ConfThrottle.reject_event_enabled)
					Alert.rejected(ctx.service_hash, ctx.service_name, ctx.remoteIp);
				return REJECT;
			} else if (TraceContextManager.size() > ConfThrottle.throttle_limit && Throttle.isPassing(ctx.service_hash, ctx.service_name)==false) {
				switch (ConfThrottle.throttle_rejected_mode) {
				case 1: // normal html
					res.sendHtml(ConfThrottle.throttle_rejected_html.contents);
                    break;
				case 2:
					res.sendRedirect(RejectUtil.getRejectUrl(ConfThrottle.throttle_rejected_forward, stat.ctx));
                    break;
				default: {
					res.sendMessage(ConfThrottle.throttle_rejected_message);
				}
					break;
				}
				endHttpTx(stat, REJECT);
				if (ConfThrottle.reject_event_enabled)
					Alert.rejected(ctx.service_hash, ctx.service_name, ctx.remoteIp);
				return REJECT;
			}
		} catch (Throwable t) {
			long now = System.currentTimeMillis();
			if (now > last_log + DateUtil.HOUR_MILLIS) {
				last_log = now;
				Logger.println("A120", 10, "reject exception", t);
			}
		}
		return null;
	}

	/**
	 * Returns the child context, whereas startChild(pctx) discards it; on first use the step hash
	 * is computed and its text registered.
	 */
	public static TraceContext startBranch(TraceContext pctx) {
		if (childThreadProfileHash == 0) {
			childThreadProfileHash = HashUtil.hash("SubTx-Trace");
			DataTextAgent.addMethod(childThreadProfileHash, "SubTx-Trace");
		}
		return startChild(pctx, childThreadProfileHash);
	}

	public static void startChild(TraceContext pctx) {
		if (childThreadProfileHash == 0) {
			childThreadProfileHash = HashUtil.hash("SubTx-Trace");
			DataTextAgent.addMethod(childThreadProfileHash, "SubTx-Trace");
		}
		startChild(pctx, childThreadProfileHash);
	}

	private static int childThreadProfileHash = 0;

	public static void startChild(TraceContext pctx, String name){
		int hash = HashUtil.hash(name);
		DataTextAgent.addMethod(hash, name);
		startChild(pctx, hash);
	}

	/**
	 * Returns null with no parent or when called on the parent's own thread, so a thread never
	 * nests a child of itself. The child shares the parent's txid, mtid, depth, service and login,
	 * so its steps belong to the same transaction.
	 */
	protected static TraceContext startChild(TraceContext pctx, int threadNameHash) {
		if (pctx == null || pctx.thread == Thread.currentThread())
			return null;
		TraceContext ctx = new TraceContext(conf._profile_collecting_mode);
		ctx.thread = Thread.currentThread();
		ctx.txid = pctx.txid;
		ctx.mtid = pctx.mtid;
		ctx.mtid_build_checked = true;
		ctx.mdepth = pctx.mdepth;

		ctx.service_hash = pctx.service_hash;
		ctx.service_name = pctx.service_name;
		ctx.login = pctx.login;

		if(conf.trace_cpu_endpoint_enabled)
			ctx.start_cpu = SysJMX.getCurrentThreadCPU();
		if(conf.trace_malloc_endpoint_enabled)
			ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();

		// The start time is tied to the parent's current elapsed time; endChild later places the
		// steps at parentOffsetTime.
		ctx.resetStartTime(pctx.getElapsedTime());

		MethodStepX step = new MethodStepX();
		step.hash = threadNameHash;
		// The opening step is kept in childStartStep so the end methods can fill in its elapsed
		// time and close it.
		ctx.profile.push(step);
		ctx.childStartStep = step;

		TraceContextManager.attach(ctx);

		return ctx;
	}

	/**
	 * Must run on the same child thread that called startChild. It merges HTTP-call and SQL counts
	 * and times into the parent, closes the opening step and appends the child's steps at its
	 * offset.
	 */
	public static void endChild(TraceContext pctx) {
		if (pctx == null || pctx.thread == Thread.currentThread())
			return;
		// The local context here is the one startChild attached to this thread; a thread with no
		// context merges nothing.
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			// Detached before merging, so this thread no longer reports the child as its context.
			TraceContextManager.detach();

			pctx.httpc_count += ctx.httpc_count;
			pctx.httpc_time += ctx.httpc_time;

			pctx.sql_count += ctx.sql_count;
			pctx.sql_time += ctx.sql_time;
			pctx.rs_count += ctx.rs_count;
			pctx.rs_time += ctx.rs_time;
			if (ctx.childStartStep != null) {
				ctx.childStartStep.elapsed = ctx.getElapsedTime();
				ctx.profile.pop(ctx.childStartStep);
			}

			pctx.profile.append(ctx.parentOffsetTime, ctx.profile.getSteps());
		}
	}
	/**
	 * Same merge as endChild, with the child given explicitly: no thread check and no detach, so
	 * any thread can close a branch.
	 */
	public static void endBranch(TraceContext pctx, TraceContext ctx) {
		if (pctx == null || ctx==null )
			return;
		pctx.httpc_count += ctx.httpc_count;
		pctx.httpc_time += ctx.httpc_time;

		pctx.sql_count += ctx.sql_count;
		pctx.sql_time += ctx.sql_time;
		pctx.rs_count += ctx.rs_count;
		pctx.rs_time += ctx.rs_time;
		if (ctx.childStartStep != null) {
			ctx.childStartStep.elapsed = ctx.getElapsedTime();
			ctx.profile.pop(ctx.childStartStep);
		}

		pctx.profile.append(ctx.parentOffsetTime, ctx.profile.getSteps());
	}

	public static TraceContext getTraceContext(){
		return TraceContextManager.getLocalContext();
	}

	public static void setRatedMtraceKey(TraceContext ctx) {
		TraceHttpc.setRatedMtraceKey(ctx);
	}

	/**
	 * Returns null when the thread already has a context, so no transaction nests inside another;
	 * endTx(null) is then a no-op.
	 */
	public static TraceContext startTx(String name){
		if (conf.transaction_enabled == false)
			return null;

		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if(ctx!=null) {
				return null;
			}
			ctx = new TraceContext(conf._profile_collecting_mode);
			ctx.thread = Thread.currentThread();
			ctx.service_hash = HashUtil.hash(name);
			ctx.service_name = name;

			ctx.resetStartTime();
			if(conf.trace_cpu_endpoint_enabled)
				ctx.start_cpu = SysJMX.getCurrentThreadCPU();
			if(conf.trace_malloc_endpoint_enabled)
				ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();

			ctx.txid = KeyGen.next();
			TraceContextManager.startAsync(ctx);

			PluginAppServiceStart.process(ctx, null);
			return ctx;
		} catch (Throwable t) {
			Logger.println("A124",10, t);
		}
		return null;
	}

	/**
	 * Mirrors endHttpTx without status-based errors, HTTP method, status, fields or request
	 * logging; the end plugin runs before the context is released.
	 */
	public static void endTx(TraceContext ctx, Throwable th){
		try {
			if (ctx == null)
				return;
			if (ctx.closed)
				return;
			ctx.closed = true;
			if(th!=null)
				ctx.exception = th;
			PluginAppServiceEnd.process(ctx);

			TraceContextManager.endAsync(ctx.txid);

			DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);
			ProfilePack profile = new ProfilePack();
			TxRecord tx = new TxRecord();
			tx.txid = ctx.txid;

			tx.wclientId = ctx.wclientId;
			tx.cipher = ParamSecurity.keyHash;
			tx.ipaddr = ctx.remoteIp;
			tx.userAgent = ctx.userAgent;
			tx.mcaller_pcode = ctx.mcaller_pcode;
			tx.mcaller_okind = ctx.mcaller_okind;
			tx.mcaller_oid = ctx.mcaller_oid;

			tx.custid = ctx.custid;
			tx.mtid = ctx.mtid;
			tx.mdepth = ctx.mdepth;
			tx.mcaller = ctx.mcaller_txid;
			tx.mcallerStepId = ctx.mcaller_stepId;
			if(conf.profile_origin_url_enabled) {
				tx.originUrl = ctx.origin_url;
			}
			
			tx.endTime = ctx.endTime = DateUtil.currentTime();
			tx.elapsed = ctx.elapsed = ctx.getElapsedTime();
			if (tx.elapsed < 0) {
				ctx.elapsed = tx.elapsed = 0;
			}
			tx.service = ctx.service_hash;

			if(ctx.start_cpu>0)
				tx.cpuTime = (int)(SysJMX.getCurrentThreadCPU()-ctx.start_cpu);
			if(ctx.start_malloc>0)
				tx.malloc = SysJMX.getCurrentThreadAllocBytes()-ctx.start_malloc;
			tx.sqlCount = ctx.sql_count;
			tx.sqlTime = ctx.sql_time;
			tx.sqlFetchCount = ctx.rs_count;
			tx.sqlFetchTime = (int)ctx.rs_time;
			tx.dbcTime = ctx.dbc_time;


			if (ctx.error != null) {
				tx.error = ctx.error.txErrorCode;
				tx.errorLevel = ctx.error.level;
			} else {
				if (ctx.exception != null && isIgnoreException(ctx.exception) == false) {
					if (isBizException(ctx.exception)) {
						tx.errorLevel = 10;
						tx.error = StatError.getInstance().addHashOnly(ctx.exception, ctx.exception.getMessage());
					} else {
						ErrorArg arg = new ErrorArg();
						arg.exception = ctx.exception;
						arg.message = ctx.exception.getMessage();
						arg.status = ctx.status;
                        arg.setTraceCtx(ctx);
						tx.error = StatError.getInstance().addError(arg);
						tx.errorLevel = 20;
					}
				} else {
					if (ctx.customLeak > 0) {
						ErrorArg arg = new ErrorArg();
						arg.exception = VALVADEX_ERROR.custom_leak;
						arg.message = VALVADEX_ERROR.custom_leak.getMessage();
						arg.status = ctx.status;
                        arg.setTraceCtx(ctx);
						tx.error = StatError.getInstance().addError(arg);
						tx.errorLevel = 20;
					}

				}
			}
			tx.domain = ctx.http_host_hash;
			tx.referer = ctx.referer;

			tx.httpcCount = ctx.httpc_count;
			tx.httpcTime = ctx.httpc_time;

			MeterService.getInstance().add(tx);

			profile.oid = SecurityMaster.getInstance().OID;
			profile.transaction = tx;
			profile.time = tx.endTime;

			DataProfileAgent.sendProfile(ctx, profile, th == REJECT);

		} catch (Throwable t) {

			Logger.println("TxTrace",10, t);
		}
	}

	/**
	 * The stack is profiled only for the first exception, but each call replaces the stored
	 * exception; threads with no context are ignored.
	 */
	public static void error(Throwable e){
		TraceContext ctx = TraceContextManager.getLocalContext();
		if(ctx != null){
			if (ctx.exception == null && conf.profile_exception_stack)
				ctx.profile(e);
			ctx.exception = e;
		}
	}

}
