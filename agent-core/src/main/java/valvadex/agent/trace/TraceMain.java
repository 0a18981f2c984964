/*
 * Static entry points that instrumented application code calls to open and close traced
 * transactions on the current thread, and to add method, exception, JSP and captured-value steps
 * to the open one. For HTTP, startHttpService or startHttpFilter creates and registers a
 * TraceContext through startHttp and returns a Stat handle. That handle may be passed to reject,
 * which can answer the request itself, and must be passed to endHttpService, which builds a
 * TxRecord, classifies errors, feeds the meter and sends a ProfilePack. Non-HTTP work follows the
 * same shape: startService or startMethod returns a LocalContext that goes back to endService or
 * endMethod. Shared static state is the lazily created HTTP adapter, the configuration singleton
 * and a few cached message hashes.
 */
package valvadex.agent.trace;

import javax.sql.DataSource;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.util.ServiceNameMode;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginAppServiceEnd;
import valvadex.agent.plugin.PluginAppServiceStart;
import valvadex.agent.plugin.PluginHttpServiceEnd;
import valvadex.agent.plugin.PluginHttpServiceStart;
import valvadex.agent.plugin.PluginTraceHelperEnd;
import valvadex.agent.plugin.PluginTraceHelperStart;
import valvadex.agent.proxy.HttpTraceFactory;
import valvadex.agent.proxy.IHttpTrace;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.service.WebMethod;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;
import valvadex.notice.REQUEST_REJECT;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.reqlog.ReqLogConf;
import valvadex.reqlog.ReqLogProxy;
import valvadex.util.ArrayUtil;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.KeyGen;
import valvadex.util.ObjectUtil;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class TraceMain {

	/**
	 * Handle returned by startHttp and handed back to reject and endHttpService; it keeps the
	 * request and response so the end hook can read them. isStaticContents is copied from the
	 * context at start, and endHttpService checks both copies.
	 */
	public static class Stat {
		public TraceContext ctx;
		public Object req;
		public Object res;

		public boolean isStaticContents;
		public Step step;
		public Object opt;

		public Stat(TraceContext ctx, Object req, Object res) {
			super();
			this.ctx = ctx;
			this.req = req;
			this.res = res;
		}

		public Stat(TraceContext ctx) {
			super();
			this.ctx = ctx;
		}
	}

	/**
	 * Request/response adapter built once by initHttp from the first request seen; it stays null
	 * until then, so startHttp and reject call initHttp before using it.
	 */
	private static IHttpTrace http = null;

	/**
	 * Opens an HTTP transaction only when no context is bound to the current thread. A nested
	 * entry on the same thread only bumps recursive_exec and returns null, so its matching
	 * endHttpService(null, ...) records at most a throwable. The alert fires once per context,
	 * when the counter first passes recursive_max, e.g. going from 3 to 4 with recursive_max 3.
	 */
	public static Object startHttpService(Object req, Object res) {
		if (conf.transaction_enabled == false)
			return null;
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null) {
				ctx.recursive_exec++;
				if (ctx.recursive_exec > conf.recursive_max && ctx.recursive_alerted == false) {
					ctx.recursive_alerted = true;
					Alert.recursive(ctx.service_hash, ctx.service_name, ctx.remoteIp, ctx.recursive_exec);
				}
				return null;
			} else
				return startHttp(req, res);
		} catch (Throwable t) {
			// Failures are logged and null is returned, so the request runs on untraced.
			Logger.println("A118", 10, "fail to deploy ", t);
			return null;
		}
	}

	/**
	 * Same logic as startHttpService, kept as a separate entry point with its own log code.
	 */
	public static Object startHttpFilter(Object req, Object res) {
		if (conf.transaction_enabled == false)
			return null;

		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null) {
				ctx.recursive_exec++;
				if (ctx.recursive_exec > conf.recursive_max && ctx.recursive_alerted == false) {
					ctx.recursive_alerted = true;
					Alert.recursive(ctx.service_hash, ctx.service_name, ctx.remoteIp, ctx.recursive_exec);
				}
				return null;
			} else
				return startHttp(req, res);

		} catch (Throwable t) {
			Logger.println("A119", 10, "fail to deploy ", t);
			return null;
		}
	}

	/**
	 * Shared marker error. reject passes it to endHttpService and returns it to the caller, and
	 * its identity tells sendProfile that the transaction was rejected.
	 */
	private static Error REJECT = new REQUEST_REJECT("rejected request");

	static long last_log;

	/**
	 * Decides whether to answer the request instead of letting it run, using two checks in order.
	 * The first is a blocked service/IP pair, unless the service or host is exempt. The second is
	 * more registered contexts than throttle_limit, unless the service is let through; e.g. a
	 * limit of 100 with 101 contexts trips it. On a hit the response is written in mode 1 as HTML,
	 * in mode 2 as a reject URL, and otherwise as text; the transaction is then closed with REJECT
	 * and REJECT is returned. Null means proceed.
	 */
	public static Object reject(Object stat, Object req, Object res) {
		if (ConfThrottle.throttle_enabled == false) {
			return null;
		}

		try {
			if (stat == null || req == null || res == null) {
				return null;
			}

			if (http == null) {
				initHttp(req);
			}

			// stat must be the Stat built by startHttp; any other type throws here and lands in
			// the catch below, which returns null.
			Stat st = (Stat) stat;

			// Static content is never rejected.
			if (st.isStaticContents) {
				return null;
			}
			if (Throttle.isBlocking(st.ctx.service_hash, st.ctx.remoteIp)) {
				if(Throttle.isIgnoreBlocking(st.ctx.service_hash, st.ctx.service_name, st.ctx.http_host_hash)) {
					return null;
				}
				switch (ConfThrottle.throttle_blocked_mode) {
				case 1:
					http.rejectHtml(res, ConfThrottle.throttle_blocked_html.contents);
					break;
				case 2:
					http.rejectUrl(res, RejectUtil.getRejectUrl(ConfThrottle.throttle_blocked_forward, st.ctx));
					break;
				default:
					http.rejectText(res, ConfThrottle.throttle_blocked_message);
					break;
				}
				// Closing here records the rejected request as a profile whose throwable is
				// REJECT.
				endHttpService(st, REJECT);
				if (ConfThrottle.reject_event_enabled) {
					Alert.rejected(st.ctx.service_hash, st.ctx.service_name, st.ctx.remoteIp);
				}
				return REJECT;
			}

			if (TraceContextManager.size() > ConfThrottle.throttle_limit) {
				if(Throttle.isPassing(st.ctx.service_hash, st.ctx.service_name))
					return null;
				switch (ConfThrottle.throttle_rejected_mode) {
				case 1:
					http.rejectHtml(res, ConfThrottle.throttle_rejected_html.contents);
					break;
				case 2:
					http.rejectUrl(res, RejectUtil.getRejectUrl(ConfThrottle.throttle_rejected_forward, st.ctx));
					break;
				default:
					http.rejectText(res, ConfThrottle.throttle_rejected_message);
					break;
				}
				endHttpService(st, REJECT);
				if (ConfThrottle.reject_event_enabled) {
					Alert.rejected(st.ctx.service_hash, st.ctx.service_name, st.ctx.remoteIp);
				}
				return REJECT;
			}

		} catch (Throwable t) {
			// last_log starts at 0, so the first failure is always logged.
			long now = System.currentTimeMillis();
			// log at most once per hour
			if (now > last_log + DateUtil.HOUR_MILLIS) {
				last_log = now;
				Logger.println("A120", 10, "reject exception", t);
			}
		}
		return null;
	}


	/**
	 * Splits one service into several by appending request values to its name. For example,
	 * service /order with parameter key type=A becomes /order$type=A, and a header key adds a
	 * further $name=value. The hash is recomputed so statistics group by the new name. Nothing
	 * happens unless _has_transaction_name_key is set, and errors leave the name unchanged.
	 */
	private static void addServiceName(TraceContext ctx, Object req) {
		try {
			if (!conf._has_transaction_name_key) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			if (conf.trace_transaction_name_key != null) {
				String v = http.getParameter(req, conf.trace_transaction_name_key);
				if (v != null) {
					// The base name is written only before the first suffix, so with both keys
					// present the result is name$p=v$h=w.
					if (sb.length() == 0)
						sb.append(ctx.service_name);
					sb.append('$').append(conf.trace_transaction_name_key).append("=").append(v);
				}
			}
			if (conf.trace_transaction_name_header_key != null) {
				String v = http.getHeader(req, conf.trace_transaction_name_header_key);
				if (v != null) {
					if (sb.length() == 0)
						sb.append(ctx.service_name);
					sb.append('$').append(conf.trace_transaction_name_header_key).append("=").append(v);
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
	 * arrival is bumped once for each transaction started by startHttp or startService.
	 */
	private static MeterService meter = MeterService.getInstance();
	/**
	 * Guards only the lazy creation of the HTTP adapter.
	 */
	private static Object lock = new Object();

	/**
	 * Creates the context with a new id, a start time and, when enabled, CPU and allocation
	 * baselines that the end methods subtract from. After http.start, a service_name that is still
	 * null becomes Non-URI. Start plugins run only for non-static content.
	 */
	private static Object startHttp(final Object req, final Object res) {
		if (http == null) {
			initHttp(req);
		}
		meter.arrival++;

		TraceContext ctx = new TraceContext(conf._profile_collecting_mode);
		ctx.thread = Thread.currentThread();
		ctx.txid = KeyGen.next();
		ctx.resetStartTime();
		if (conf.trace_cpu_endpoint_enabled)
			ctx.start_cpu = SysJMX.getCurrentThreadCPU();
		if (conf.trace_malloc_endpoint_enabled)
			ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();

		// Registering makes getLocalContext return this context, so later start calls on this
		// thread take the nested path instead of opening a second transaction.
		TraceContextManager.start(ctx);

		http.start(ctx, req, res);
		if (ctx.service_name == null)
			ctx.service_name = "Non-URI";

		Stat stat = new Stat(ctx, req, res);
		stat.isStaticContents = ctx.isStaticContents;

		if (stat.isStaticContents == false) {
			PluginHttpServiceStart.process(ctx, req, res);
		}
		return stat;
	}

	/**
	 * Checks again under the lock, so two first requests racing here build only one adapter; the
	 * adapter comes from the class loader of the first request object.
	 */
	private static void initHttp(Object req) {
		synchronized (lock) {
			if (http == null) {
				http = HttpTraceFactory.create(req.getClass().getClassLoader());
			}
		}
	}

	/**
	 * Closes the HTTP transaction and publishes its record. A null stat, from a nested or untraced
	 * entry, only stores the throwable on whatever context the thread has. Static content is just
	 * unregistered. Otherwise the adapter end hook, name refinement and end plugins run, the
	 * context is unregistered, and a TxRecord is filled, classified, metered and sent. Nothing is
	 * thrown back to the instrumented code.
	 */
	public static void endHttpService(Object stat, Throwable thro) {
		try {
			Stat st = (Stat) stat;

			if (st == null) {
				if (thro == null)
					return;
				try {
					TraceContext ctx = TraceContextManager.getLocalContext();
					if (ctx != null) {
						// Only the first throwable's stack is profiled, but ctx.exception is
						// overwritten with the latest one.
						if (ctx.exception == null) {
							if (conf.profile_exception_stack) {
								ctx.profile(thro);
							}
						}
						ctx.exception = thro;
					}
				} catch (Throwable t) {
				}
				return;
			}

			final TraceContext ctx = st.ctx;
			// A closed context returns early, so the same transaction is not reported twice.
			if (ctx == null || ctx.closed)
				return;

			if (st.isStaticContents || ctx.isStaticContents) {
				TraceContextManager.end(ctx.txid);
				return;
			}
			http.end(ctx, st.req, st.res);

			// Runs after http.end and before the record is built, so tx.service and the SERVICE
			// text entry both use the refined name.
			addServiceName(ctx, st.req);

			// Here, unlike the null-stat path, an exception already on the context wins over thro.
			if (ctx.exception == null && thro != null) {
				ctx.exception = thro;
				if (conf.profile_exception_stack) {
					ctx.profile(thro);
				}
			}
			PluginHttpServiceEnd.process(ctx, st.req, st.res);

			TraceContextManager.end(ctx.txid);

			// End the transaction
			final SecurityMaster secu = SecurityMaster.getInstance();

			// Registers the hash-to-name text, so the hash stored in tx.service can be resolved to
			// a name.
			DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);

			ProfilePack profile = new ProfilePack();
			TxRecord tx = new TxRecord();
			tx.txid = ctx.txid;

			tx.endTime = ctx.endTime = DateUtil.currentTime();
			tx.elapsed = ctx.elapsed = ctx.getElapsedTime();
			// A negative elapsed, e.g. from a clock change during the request, is stored as 0 on
			// both the record and the context.
			if (tx.elapsed < 0) {
				ctx.elapsed = 0;
				tx.elapsed = 0;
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
			if (conf.profile_origin_url_enabled) {
				tx.originUrl = ctx.origin_url;
			}
			tx.cipher = ParamSecurity.keyHash;

			// A baseline of 0 means it was not captured at start, so the field keeps its default;
			// the CPU difference is narrowed to int.
			if (ctx.start_cpu > 0)
				tx.cpuTime = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
			if (ctx.start_malloc > 0)
				tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;

			tx.sqlCount = ctx.sql_count;
			tx.sqlTime = ctx.sql_time;
			tx.sqlFetchCount = ctx.rs_count;
			tx.sqlFetchTime = (int) ctx.rs_time;
			tx.dbcTime = ctx.dbc_time;

			// First match wins. A recorded error object supplies its code and level unless its
			// exception is ignored, and an ignored one leaves tx.error unset and skips the status
			// check. Next comes an unignored exception: level 10 for business exceptions,
			// otherwise level 20 plus an alert. Then a positive customLeak at level 20. Only when
			// none of these applies is the status code checked.
			if (ctx.error != null) {
				if (isIgnoreException(ctx.error.exception) == false) {
					tx.error = ctx.error.txErrorCode;
					tx.errorLevel = ctx.error.level;
				}
			} else if (ctx.exception != null && isIgnoreException(ctx.exception) == false) {
				// error - exception
				final ErrorArg arg = new ErrorArg();
				arg.exception = ctx.exception;
				arg.message = ctx.exception.getMessage();
				arg.status = ctx.status;
				arg.setTraceCtx(ctx);

				if (isBizException(ctx.exception)) {
					tx.errorLevel = 10;
					tx.error = StatError.getInstance().addError(arg);
				} else {
					tx.errorLevel = 20;
					tx.error = StatError.getInstance().addError(arg);
					ExceptionAlert.getInstance().service(ctx, arg);
				}
			} else if (ctx.customLeak > 0) {
				// error - customLeak
				final ErrorArg arg = new ErrorArg();
				arg.exception = VALVADEX_ERROR.custom_leak;
				arg.message = VALVADEX_ERROR.custom_leak.getMessage();
				arg.status = ctx.status;
				arg.setTraceCtx(ctx);

				tx.error = StatError.getInstance().addError(arg);
				tx.errorLevel = 20;
			} else {
				checkTransactionStatus(ctx, tx);
			}

			// slow transaction is reported as an error
			if (conf.profile_error_tx_time_max > 0 && tx.error == 0 && tx.elapsed > conf.profile_error_tx_time_max) {
				final ErrorArg arg = new ErrorArg();
				arg.exception = VALVADEX_ERROR.slow_tx;
				arg.message = VALVADEX_ERROR.slow_tx.getMessage();
				arg.status = ctx.status;
				arg.setTraceCtx(ctx);
				tx.error = StatError.getInstance().addError(arg);
				tx.errorLevel = 20;
			}
			tx.domain = ctx.http_host_hash;
			tx.referer = ctx.referer;
			tx.httpcCount = ctx.httpc_count;
			tx.httpcTime = ctx.httpc_time;
			tx.status = ctx.status;
			// Only method names found in WebMethod.names set the byte; any other leaves the
			// default.
			if (ctx.http_method != null && WebMethod.names.containsKey(ctx.http_method))
				tx.http_method = (byte) WebMethod.names.get(ctx.http_method);

			tx.fields = ctx.fields ;

			MeterService.getInstance().add(tx);

			profile.oid = secu.OID;
			profile.transaction = tx;
			profile.time = tx.endTime;

			// The flag is true only for transactions closed by reject.
			DataProfileAgent.sendProfile(ctx, profile, thro == REJECT);

			if (ReqLogConf.reqlog_enabled) {
				ReqLogProxy.put(ctx);
			}
		} catch (Throwable t) {
			Logger.println("TxHttpEnd", 10, t);
		}
	}

	/**
	 * Turns a 4xx or 5xx status into a status_error, unless the code is ignored globally or for
	 * this service hash. For example, 404 gives category 4 and is checked, 302 gives 3 and passes,
	 * and 200 or an unset 0 falls to default. In mode 2 the level drops to 10 when the status is
	 * on the alert-ignore list, globally or for this service. tx.errorLevel copies whatever level
	 * arg then carries.
	 */
	private static void checkTransactionStatus(TraceContext ctx, TxRecord tx) {
		// Check status code
		final int statusCategory = ctx.status / 100;
		switch (statusCategory) {
		case 4:
		case 5:
			if (conf.status_ignore.contains(ctx.status)) {
				// ignore
				break;
			}
			// ignore by url
			if (ignoreStatus(ctx.status, ctx.service_hash)) {
				break;
			}

			final ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.status_error;
			arg.message = "Status " + ctx.status;
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);
			tx.error = StatError.getInstance().addError(arg);

			if (conf.transaction_status_error_mode == 2) {
				// 에러 레벨을 info 처리
				if (conf.status_alert_ignore.contains(ctx.status)) {
					// set info level
					arg.level = 10;
				} else if (ignoreStatusAlert(ctx.status, ctx.service_hash)) {
					// ignore by url
					arg.level = 10;
				}
			}
			tx.errorLevel = arg.level;

			if (conf.exception_alert_status_error_enabled)
				ExceptionAlert.getInstance().service(ctx, arg);
			break;
		case 3:
			break;
		default: // already ok
		}
	}

	/**
	 * Looks up the set of service hashes registered for this status; a status with no set is never
	 * ignored.
	 */
	private static boolean ignoreStatus(int status, int url) {
		IntSet set = conf.status_ignore_set.get(status);
		if (set == null)
			return false;
		return set.contains(url);
	}

	private static boolean ignoreStatusAlert(int status, int url) {
		IntSet set = conf.status_alert_ignore_set.get(status);
		if (set == null) {
			return false;
		}
		return set.contains(url);
	}

	/**
	 * Checks the text after the last dot, e.g. /img/a.png checks png against the configuration. No
	 * dot, or a dot only at index 0, returns false.
	 */
	public static boolean isStaticContents(String serviceName) {
		int x = serviceName.lastIndexOf('.');
		if (x <= 0)
			return false;
		try {
			String ext = serviceName.substring(x + 1);
			return conf.isStaticContents(ext);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Opens a non-HTTP transaction only when none is bound to the thread; a nested call returns
	 * null without counting recursion. service_name_mode picks the name: 1 the class name, 2 the
	 * method name, 3 the first string argument, 4 the argument at service_name_index, otherwise
	 * the name passed in. The returned LocalContext has no step.
	 */
	public static Object startService(String name, String className, String methodName, String methodDesc,
			Object thisObj, Object[] arg) {
		if (conf.transaction_enabled == false)
			return null;
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null)
				return null;
			meter.arrival++;


			switch (conf.service_name_mode) {
				case 1:
					name = className;
					break;
				case 2:
					name = methodName;
					break;
				case 3:
					name = ServiceNameMode.getFirstString(arg);
					break;
				case 4:
					name = ServiceNameMode.getIndex(conf.service_name_index, arg);
					break;
				default:
					break;
			}



			ctx = new TraceContext(conf._profile_collecting_mode);
			ctx.thread = Thread.currentThread();

			ctx.service_hash = HashUtil.hash(name);
			ctx.service_name = name;
			ctx.resetStartTime();

			if (conf.trace_cpu_endpoint_enabled)
				ctx.start_cpu = SysJMX.getCurrentThreadCPU();
			if (conf.trace_malloc_endpoint_enabled)
				ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();

			ctx.txid = KeyGen.next();
			TraceContextManager.start(ctx);

			PluginAppServiceStart.process(ctx, new HookArgs(className, methodName, methodDesc, thisObj, arg));

			return new LocalContext(ctx, null);
		} catch (Throwable t) {
			Logger.println("A124", 10, t);
		}
		return null;
	}

	/**
	 * Mirrors endHttpService without the HTTP parts: no status check, no exception alert, no
	 * request log and no domain, referer, status or method fields. Errors are classified in the
	 * same order, but a business exception and any other exception differ only in level. The
	 * reject flag is true only when REJECT is the context's exception.
	 */
	public static void endService(Object stat, Object returnValue, Throwable th) {
		try {
			LocalContext localCtx = (LocalContext) stat;

			if (localCtx == null)
				return;

			TraceContext ctx = localCtx.context;
			if (ctx == null)
				return;

			if (ctx.exception == null && th != null) {
				ctx.exception = th;
				if (conf.profile_exception_stack) {
					ctx.profile(th);
				}
			}
			PluginAppServiceEnd.process(ctx);
			TraceContextManager.end(ctx.txid);

			DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);

			ProfilePack profile = new ProfilePack();
			TxRecord tx = new TxRecord();
			tx.txid = ctx.txid;

			tx.cipher = ParamSecurity.keyHash;

			tx.mcaller_pcode = ctx.mcaller_pcode;
			tx.mcaller_okind = ctx.mcaller_okind;
			tx.mcaller_oid = ctx.mcaller_oid;
			tx.custid = ctx.custid;
			tx.mtid = ctx.mtid;
			tx.mdepth = ctx.mdepth;
			tx.mcaller = ctx.mcaller_txid;
			tx.mcallerStepId = ctx.mcaller_stepId;
			if (conf.profile_origin_url_enabled) {
				tx.originUrl = ctx.origin_url;
			}
			tx.endTime = ctx.endTime = DateUtil.currentTime();
			tx.elapsed = ctx.elapsed = ctx.getElapsedTime();
			if (tx.elapsed < 0) {
				ctx.elapsed = 0;
				tx.elapsed = 0;
			}
			tx.service = ctx.service_hash;
			tx.ipaddr = ctx.remoteIp;
			tx.wclientId = ctx.wclientId;
			tx.userAgent = ctx.userAgent;
			if (ctx.start_cpu > 0)
				tx.cpuTime = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
			if (ctx.start_malloc > 0)
				tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;
			tx.sqlCount = ctx.sql_count;
			tx.sqlTime = ctx.sql_time;
			tx.sqlFetchCount = ctx.rs_count;
			tx.sqlFetchTime = (int) ctx.rs_time;
			tx.dbcTime = ctx.dbc_time;

			if (ctx.error != null) {
				if (!isIgnoreException(ctx.error.exception)) {
					tx.error = ctx.error.txErrorCode;
					tx.errorLevel = ctx.error.level;
				}
			} else if (ctx.exception != null && !isIgnoreException(ctx.exception)) {
				// error - exception
				final ErrorArg arg = new ErrorArg();
				arg.exception = ctx.exception;
				arg.status = ctx.status;
				arg.message = ctx.exception.getMessage();
				arg.setTraceCtx(ctx);

				if (isBizException(ctx.exception)) {
					tx.errorLevel = 10;
					tx.error = StatError.getInstance().addError(arg);
				} else {
					tx.errorLevel = 20;
					tx.error = StatError.getInstance().addError(arg);
				}
			} else if (ctx.customLeak > 0) {
				// error - customLeak
				final ErrorArg arg = new ErrorArg();
				arg.exception = VALVADEX_ERROR.custom_leak;
				arg.status = ctx.status;
				arg.message = VALVADEX_ERROR.custom_leak.getMessage();
				arg.setTraceCtx(ctx);

				tx.error = StatError.getInstance().addError(arg);
				tx.errorLevel = 20;
			}

			// slow transaction is reported as an error
			if (conf.profile_error_tx_time_max > 0 && tx.error == 0 && tx.elapsed > conf.profile_error_tx_time_max) {
				final ErrorArg arg = new ErrorArg();
				arg.exception = VALVADEX_ERROR.slow_tx;
				arg.status = ctx.status;
				arg.message = VALVADEX_ERROR.slow_tx.getMessage();
				arg.setTraceCtx(ctx);
				tx.error = StatError.getInstance().addError(arg);
				tx.errorLevel = 20;
			}

			tx.httpcCount = ctx.httpc_count;
			tx.httpcTime = ctx.httpc_time;

			MeterService.getInstance().add(tx);

			profile.oid = SecurityMaster.getInstance().OID;
			profile.transaction = tx;
			profile.time = tx.endTime;

			DataProfileAgent.sendProfile(ctx, profile, ctx.exception == REJECT);

		} catch (Throwable t) {
			Logger.println("A125", 10, t);
		}

	}


	/**
	 * Matches the hash of the exact class name, so a subclass of a listed exception matches only
	 * if it is listed itself.
	 */
	private static boolean isBizException(Throwable ex) {
		return conf._enable_biz_exceptions && conf.biz_exceptions.contains(ex.getClass().getName().hashCode());
	}

	/**
	 * The decision for each class-name hash is cached in ignoreExceptionMap, so the pattern runs
	 * once per class. Any value other than 1 or -1, as for a class not yet seen, runs the full
	 * check, exact name first and then the pattern, and stores 1 or -1. Because the key is a
	 * hashCode, two class names with equal hashes share one decision.
	 */
	private static boolean isIgnoreException(Throwable ex) {
		if (conf._enable_ignore_exceptions == false || ex == null) {
			return false;
		}
		int key = ex.getClass().getName().hashCode();
		// cached decision per exception class: 1 = ignore, -1 = not ignored
		int val = conf.ignoreExceptionMap.get(key);
		switch (val) {
		case -1:
			return false;
		case 1:
			return true;
		default:
			if (conf.ignore_exceptions.contains(key)) {
				conf.ignoreExceptionMap.put(key, 1);
				return true;
			}
			if (conf.ignore_exception_pattern != null && conf.ignore_exception_pattern.include(ex.getClass().getName())) {
				conf.ignoreExceptionMap.put(key, 1);
				return true;
			}
			conf.ignoreExceptionMap.put(key, -1);
			return false;
		}
	}

	private static Configure conf = Configure.getInstance();

	/**
	 * Inside a transaction, pushes a MethodStepX with its start offset and, when enabled, CPU and
	 * allocation counts taken relative to the transaction's baselines. With no transaction and
	 * auto transactions enabled, it starts one named after the method and marks it as service, so
	 * endMethod closes it through endService. When backstack tracing is on, the caller stack
	 * (taken with an offset of 2) is stored and attached as a message step.
	 */
	public static Object startMethod(int hash, String classMethod) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			if (conf.trace_auto_transaction_enabled) {

				Object localContext = startService(classMethod, null, null, null, null, null);
				if (localContext != null) {
					((LocalContext) localContext).service = true;
					if (conf.trace_auto_transaction_backstack_enabled) {
						final String stack = ThreadUtil.getStackTrace(Thread.currentThread().getStackTrace(), 2);
						AutoServiceStartAnalyzer.put(classMethod, stack);

						MessageStep m = new MessageStep();
						m.hash = HashUtil.hash("TRANSACTION BACKSTACK");
						DataTextAgent.MESSAGE.add(m.hash, "TRANSACTION BACKSTACK");
						m.desc = stack;
						((LocalContext) localContext).context.profile.add(m);
					}

				}
				return localContext;

			} else {
				return null;
			}
		}

		MethodStepX p = new MethodStepX();

		p.start_time = ctx.getElapsedTime();
		p.hash = hash;

		if (conf.profile_method_resource_enabled) {
			// Reads the counters of the thread that opened the transaction, by its id, and narrows
			// them to int.
			p.start_cpu = (int)(SysJMX.getThreadCPU(ctx.thread.getId()) - ctx.start_cpu);
			if (conf.trace_malloc_step_enabled)
				p.start_mem = (int)(SysJMX.getThreadAllocBytes(ctx.thread.getId()) - ctx.start_malloc);
		}
		BuildPos.profileMethodPos(p, classMethod);

		ctx.profile.push(p);

		return new LocalContext(ctx, p);
	}

	/**
	 * For callers that already hold the context: no auto transaction, resource sampling or
	 * position info.
	 */
	public static Object startMethod(TraceContext ctx, int hash, String classMethod) {
		if (ctx == null)
			return null;
		MethodStepX p = new MethodStepX();
		p.start_time = ctx.getElapsedTime();
		p.hash = hash;
		ctx.profile.push(p);
		return new LocalContext(ctx, p);
	}

	/**
	 * Closes what startMethod opened. An auto-started transaction goes to endService with a null
	 * return value; otherwise elapsed is measured from the step's start offset and the step is
	 * popped. A handle without a step, as from startService, is ignored.
	 */
	public static void endMethod(Object localContext, Throwable thr) {
		if (localContext == null)
			return;
		LocalContext lctx = (LocalContext) localContext;
		if (lctx.service) {
			endService(lctx, null, thr);
			return;
		}
		MethodStepX step = (MethodStepX) lctx.step;
		if (step == null)
			return;
		TraceContext ctx = lctx.context;
		if (ctx == null)
			return;

		step.elapsed = ctx.getElapsedTime() - step.start_time;
		ctx.profile.pop(step);

	}


	/**
	 * Keeps only the first exception of the transaction, and later ones are dropped. When enabled,
	 * a message step under the hashed method name holds toString plus at most
	 * profile_method_error_depth frames; e.g. a depth of 3 keeps the top three.
	 */
	public static void methodError(String classMethod, Throwable thr) {
		if (thr == null)
			return;
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || ctx.exception != null)
			return;
		ctx.exception = thr;
		if (conf.profile_method_error_stack) {
			StackTraceElement[] se = thr.getStackTrace();
			final StringBuffer sb = new StringBuffer();
			sb.append(thr.toString()).append("\n");
			for (int i = 0; i < se.length && i < conf.profile_method_error_depth; i++) {
				sb.append("\n\t").append(se[i]);
			}
			int hash = HashUtil.hash(classMethod);
			DataTextAgent.MESSAGE.add(hash, classMethod);
			MessageStep m = new MessageStep();
			m.hash = hash;
			m.desc = sb.toString();
			ctx.profile.add(m);
		}
	}

	/**
	 * Name and hash are replaced together; a null name or no transaction does nothing.
	 */
	public static void setServiceName(String name) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || name == null)
			return;

		ctx.service_name = name;
		ctx.service_hash = HashUtil.hash(name);
	}

	/**
	 * Only DataSource lookups are recorded, and any other object is ignored.
	 */
	public static void ctxLookup(Object thisObj, Object ctx) {
		if (ctx instanceof DataSource) {
			LoadedContext.put((DataSource) ctx);
		}
	}

	/**
	 * Adds a JSP message step whose text is the third argument as a string; fewer than three
	 * arguments skip it.
	 */
	public static void jspServlet(Object[] arg) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || arg.length < 3)
			return;

		MessageStep step = new MessageStep();
		step.start_time = ctx.getElapsedTime();
		step.hash = HashUtil.hash("JSP");
		DataTextAgent.MESSAGE.add(step.hash, "JSP");
		step.desc = CastUtil.cString(arg[2]);

		ctx.profile.add(step);
	}

	public static void traceHelperStart(String className, String methodName, String methodDesc, Object thisObj,
			Object[] arg) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		PluginTraceHelperStart.process(ctx, new HookArgs(className, methodName, methodDesc, thisObj, arg));
	}

	/**
	 * Unlike traceHelperStart, the plugin is called even with no context, receiving null.
	 */
	public static void traceHelperEnd(String className, String methodName, String methodDesc, Object thisObj,
			Object rtn) {
		final TraceContext ctx = TraceContextManager.getLocalContext();
		PluginTraceHelperEnd.process(ctx, new HookReturn(className, methodName, methodDesc, thisObj, rtn));
	}


	/**
	 * Ignored for static content. The stack is profiled only for the first throwable, but the
	 * latest is always kept for the end methods to classify.
	 */
	public static void exception(Throwable t) {
		if (t == null)
			return;
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		if (ctx.isStaticContents == false) {
			if (ctx.exception == null) {
				if (conf.profile_exception_stack) {
					ctx.profile(t);
				}
			}
			ctx.exception = t;
		}
	}

	/**
	 * Label hash computed and registered on first use; 0 means not yet computed.
	 */
	private static int CAP_ARG = 0;
	/**
	 * Adds a step with class.method and each argument cut to 80 characters; formatting failures
	 * are swallowed so the traced method is unaffected.
	 */
	public static void capArgs(String className, String methodName, String methodDesc, Object thisObj, Object[] arg) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		if(CAP_ARG==0) {
			CAP_ARG=HashUtil.hash("method-args");
			DataTextAgent.MESSAGE.add(CAP_ARG, "method-args");
		}
		try {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = CAP_ARG;
			step.desc = toString(className, methodName, methodDesc, arg);
			ctx.profile.add(step);
		} catch (Throwable t) {
		}
	}

	private static int CAP_RETURN = 0;
	public static void capReturn(String className, String methodName, String methodDesc, Object thisObj, Object rtn) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		if(CAP_RETURN==0) {
			CAP_RETURN=HashUtil.hash("method-return");
			DataTextAgent.MESSAGE.add(CAP_RETURN, "method-return");
		}
		try {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = CAP_RETURN;
			step.desc = toStringRTN(className, methodName, methodDesc, rtn);
			ctx.profile.add(step);
		} catch (Throwable t) {
		}
	}

	private static int CAP_THIS = 0;
	public static void capThis(String className, String methodDesc, Object thisObj) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		if(CAP_THIS==0) {
			CAP_THIS=HashUtil.hash("class-constructor");
			DataTextAgent.MESSAGE.add(CAP_THIS, "class-constructor");
		}
		try {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = CAP_THIS;
			step.desc = toStringTHIS(className, methodDesc, thisObj);
			ctx.profile.add(step);
		} catch (Throwable t) {
		}
	}

	/**
	 * For example Foo.bar [1,abc]; an empty argument array gives just Foo.bar.
	 */
	private static String toString(String className, String methodName, String methodDesc, Object[] arg) {
		StringBuffer sb = new StringBuffer();
		sb.append(className);
		sb.append(".");
		sb.append(methodName);

		if (ArrayUtil.isEmpty(arg)) {
			return sb.toString();
		}
		sb.append(" [");
		int max = arg.length;
		for (int i = 0; i < max; i++) {
			if (i > 0)
				sb.append(",");
			String arstr = StringUtil.limiting(ObjectUtil.toString(arg[i]), 80);
			sb.append(arstr);
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Always wraps the return value in brackets, e.g. Foo.bar [result], cut to 80 characters.
	 */
	private static String toStringRTN(String className, String methodName, String methodDesc, Object arg) {
		StringBuffer sb = new StringBuffer();
		sb.append(className);
		sb.append(".");
		sb.append(methodName);
		sb.append(" [");
		String arstr = StringUtil.limiting(ObjectUtil.toString(arg), 80);
		sb.append(arstr);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Class name followed by the receiver's text, e.g. Foo [obj], cut to 80 characters.
	 */
	private static String toStringTHIS(String className, String methodDesc, Object arg) {
		StringBuffer sb = new StringBuffer();
		sb.append(className);
		sb.append(" [");
		String arstr = StringUtil.limiting(ObjectUtil.toString(arg), 80);
		sb.append(arstr);
		sb.append("]");
		return sb.toString();
	}


	/**
	 * Writes the given name to the agent log under MLOG.
	 */
	public static void log(String fullname) {
		Logger.println("MLOG", fullname);
	}


}
