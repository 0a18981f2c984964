/*
 * Tracing hooks for Play 2 HTTP requests, built on async-registered trace contexts. start creates
 * and registers a context and binds a shared IPlay2Trace proxy, built lazily from the request's
 * class loader. It returns a TraceMain.Stat that carries the proxy. reject applies throttle rules
 * before the request runs. end passes the result to the proxy with pre and post callbacks, and
 * post reports the transaction through realEnd. Error hooks store the exception and call realEnd
 * directly; the context's closed flag makes reporting happen once per context.
 */
package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.proxy.HttpPlay2Factory;
import valvadex.agent.proxy.IPlay2Trace;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.notice.REQUEST_REJECT;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;

public class TracePlay2 {

	private static Configure conf = Configure.getInstance();
	/**
	 * Until a real proxy is built this is null or the factory's dummy, and either case triggers
	 * creation.
	 */
	private static IPlay2Trace play2 = null;
	private static Object lock = new Object();

	private static void initPlay2Proxy(Object req) {
		// Classloader 구분을 하여야 한다.
		synchronized (lock) {
			// The check is repeated inside the lock, so callers that passed the unlocked check in
			// start create the proxy only once.
			if (play2 == null || play2 == HttpPlay2Factory.dummy) {
				play2 = HttpPlay2Factory.create(req.getClass().getClassLoader());
			}
		}
	}

	public static Object start(Object req) {
		if (conf.transaction_enabled == false)
			return null;
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			// A request that already has a local context is not traced again. Its null stat makes
			// end return the result unchanged.
			if (ctx != null) {
				return null;
			}

			ctx = new TraceContext(conf._profile_collecting_mode);
			if (play2 == null || play2 == HttpPlay2Factory.dummy)
				initPlay2Proxy(req);
			ctx.thread = Thread.currentThread();
			ctx.txid = KeyGen.next();
			ctx.resetStartTime();
			TraceContextManager.startAsync(ctx);
			play2.start(ctx, req);
			// A fallback name is used when the proxy's start did not set one.
			if (ctx.service_name == null)
				ctx.service_name = "Non-URI";
			TraceMain.Stat stat = new TraceMain.Stat(ctx, req, null);
			stat.isStaticContents = ctx.isStaticContents;
			// end uses the proxy captured here rather than the shared field.
			stat.opt = play2;
			return stat;
		} catch (Throwable t) {
			Logger.println("TracePlay2", 10, "fail to trace ", t);
		}
		return null;
	}

	private static Error REJECT = new REQUEST_REJECT("rejected request");

	/**
	 * Returns null to let the request proceed, or a reject response built by the proxy. A block
	 * check on service hash and remote IP runs first. Only when active contexts exceed
	 * throttle_limit is isPassing consulted; for example, with a limit of 100, 101 active contexts
	 * trigger the check. Mode 1 returns HTML, mode 2 forwards to a URL and any other mode returns
	 * text.
	 */
	public static Object reject(String checkClassMethod) {
		if (ConfThrottle.throttle_enabled) {
			try {
				TraceContext ctx = TraceContextManager.getLocalContext();
				if (ctx == null || play2 == null) {
					return null;
				}
				if (Throttle.isBlocking(ctx.service_hash, ctx.remoteIp)) {
					// Storing REJECT makes realEnd report the request as an error.
					ctx.exception = REJECT;
					if (ConfThrottle.reject_event_enabled) {
						Alert.rejected(ctx.service_hash, ctx.service_name, ctx.remoteIp);
					}
					switch (ConfThrottle.throttle_blocked_mode) {
					case 1:
						return play2.rejectHtml(ConfThrottle.throttle_blocked_html.contents);
					case 2:
						return play2.rejectUrl(RejectUtil.getRejectUrl(ConfThrottle.throttle_blocked_forward, ctx));
					default:
						return play2.rejectText(ConfThrottle.throttle_blocked_message);
					}
				}

				if (TraceContextManager.size() <= ConfThrottle.throttle_limit) {
					return null;
				} else if (!Throttle.isPassing(ctx.service_hash, ctx.service_name)) {
					ctx.exception = REJECT;
					if (ConfThrottle.reject_event_enabled) {
						Alert.rejected(ctx.service_hash, ctx.service_name, ctx.remoteIp);
					}
					switch (ConfThrottle.throttle_rejected_mode) {
					case 1:
						return play2.rejectHtml(ConfThrottle.throttle_rejected_html.contents);
					case 2:
						return play2.rejectUrl(RejectUtil.getRejectUrl(ConfThrottle.throttle_rejected_forward, ctx));
					default:
						return play2.rejectText(ConfThrottle.throttle_rejected_message);
					}
				}
			} catch (Throwable t) {
				// On failure the error is logged and null is returned, so the request is not
				// rejected.
				Logger.println("Play2Reject", 30, "reject exception", t);
			}
		}
		return null;
	}

	// play2 Error 처리
	public static void handleError(Object req, Throwable thr) {
		TraceContext ctx = TraceContextManager.getCurrentAsyncContext();
		if (ctx == null) {
			return;
		}
		ctx.exception = thr;
		// The context is detached from this thread before the transaction is reported.
		TraceContextManager.endLocalThreading(ctx);
		realEnd(ctx);
	}

	public static void wsOnThrowable(Throwable t) {
		TraceContext ctx = TraceContextManager.getCurrentAsyncContext();
		if (ctx == null) {
			return;
		}
		ctx.exception = t;
		try {
			TraceContextManager.endLocalThreading(ctx);
		} catch (Throwable d) {
		}
		realEnd(ctx);
	}

	public static void endThrow(Object stat, Throwable thr) {
		if (stat == null)
			return;
		TraceMain.Stat st = (TraceMain.Stat) stat;
		TraceContext ctx = st.ctx;
		if (ctx == null) {
			return;
		}

		ctx.exception = thr;
		try {
			TraceContextManager.endLocalThreading(ctx);
		} catch (Throwable d) {
		}

		realEnd(ctx);
	}

	public static Object end(Object result, Object stat) {

		if (stat == null) {
			return result;
		}

		try {

			TraceMain.Stat st = (TraceMain.Stat) stat;
			IPlay2Trace play2 = (IPlay2Trace) st.opt;
			TraceContext ctx = st.ctx;
			if (ctx == null) {
				return result;
			}

			// Static content is closed and unregistered without sending a profile; any later
			// realEnd call stops at its closed check.
			if (ctx.isStaticContents) {
				ctx.closed = true;
				TraceContextManager.endAsync(ctx.txid);
				return result;
			}
			// The proxy wraps the result. pre reattaches the context to the thread running the
			// callback, and post reports the transaction, logging any failure.
			Object wrapResult = play2.end(ctx, result, new PrePost() {
				public void pre() {
					TraceContextManager.attach(ctx);
				}

				public void post() {
					try {
						realEnd(ctx);
					} catch (Throwable t) {
						Logger.println("WA176", 10, "" + t, t);
					}
				};
			});
			// The context is detached from the calling thread right after handing it to the proxy.
			TraceContextManager.endLocalThreading(ctx);
			return wrapResult;
		} catch (Throwable t) {
			Logger.println("WA176", 10, "" + t, t);
		}
		return result;
	}

	/**
	 * Unregistering runs before the closed check, so every call removes the context from the
	 * registry, but only the first one reports it.
	 */
	protected static void realEnd(TraceContext ctx) {

		TraceContextManager.endAsync(ctx.txid);

		if (ctx.closed)
			return;
		ctx.closed = true;
		SecurityMaster secu = SecurityMaster.getInstance();

		// The hash is recomputed because the service name may have changed after start; start
		// itself never sets service_hash.
		ctx.service_hash = HashUtil.hash(ctx.service_name);
		DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);
		ProfilePack profile = new ProfilePack();
		TxRecord tx = new TxRecord();
		tx.txid = ctx.txid;
		tx.cipher = ParamSecurity.keyHash;
		tx.endTime = ctx.endTime = DateUtil.currentTime();
		tx.elapsed = ctx.elapsed = ctx.getElapsedTime();
		if (tx.elapsed < 0) {
			ctx.elapsed = 0;
			tx.elapsed = 0;
		}
		tx.service = ctx.service_hash;

		// caller
		// ----------------------------------------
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
		// perfdata
		// ----------------------------------------
		
		if (ctx.start_cpu > 0) {
			tx.cpuTime = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
		}
		if (ctx.start_malloc > 0) {
			tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;
		}

		// sqltime
		// ----------------------------------------
		tx.sqlCount = ctx.sql_count;
		tx.sqlTime = ctx.sql_time;

		tx.sqlFetchCount = ctx.rs_count;
		tx.sqlFetchTime = (int) ctx.rs_time;

		tx.dbcTime = ctx.dbc_time;

		// ip
		// ----------------------------------------
		tx.ipaddr = ctx.remoteIp;

		// wclient
		// ----------------------------------------
		tx.wclientId = ctx.wclientId;

		// error
		// ----------------------------------------
		if (ctx.error != null) {
			tx.error = ctx.error.txErrorCode;
		} else if (ctx.exception != null) {
			ErrorArg arg = new ErrorArg();
			arg.exception = ctx.exception;
			arg.message = ctx.exception.getMessage();
			arg.setTraceCtx(ctx);
			tx.error = StatError.getInstance().addError(arg);
		}

		// useragent,referer
		// ----------------------------------------
		tx.userAgent = ctx.userAgent;
		tx.referer = ctx.referer;
		
		// httpc
		// ----------------------------------------
		tx.httpcCount = ctx.httpc_count;
		tx.httpcTime = ctx.httpc_time;

		// status
		tx.status = ctx.status;

		// add counter
		// ----------------------------------------
		MeterService.getInstance().add(tx);

		// send profile
		// ----------------------------------------
		profile.oid = secu.OID;
		profile.transaction = tx;
		profile.time = tx.endTime;
		DataProfileAgent.sendProfile(ctx, profile, false);

	}

}
