/*
 * Instrumentation entry points that open, fill and close trace contexts registered as
 * asynchronous, and report each finished transaction. startService builds a TraceContext,
 * registers it with TraceContextManager.startAsync and returns a LocalContext; the caller must
 * pass that object back to endService. endService unregisters the context, builds a TxRecord, adds
 * it to MeterService and sends it inside a ProfilePack. startMethod and endMethod push and pop
 * method steps on the current async context. When no context exists, startMethod can open an
 * automatic transaction, and endMethod then closes the whole service. The remaining hooks append
 * error, argument, return and constructor messages to the current context's profile.
 */
package valvadex.agent.trace;

import javax.sql.DataSource;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginAppServiceEnd;
import valvadex.agent.plugin.PluginAppServiceStart;
import valvadex.agent.plugin.PluginTraceHelperEnd;
import valvadex.agent.plugin.PluginTraceHelperStart;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.reqlog.ReqLogConf;
import valvadex.reqlog.ReqLogProxy;
import valvadex.util.ArrayUtil;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.ObjectUtil;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class TraceMainAsync {
	/**
	 * Mutable holder grouping a trace context with its request, response, current step and one
	 * extra object; all fields are public and set directly.
	 */
	public static class Stat {
		public TraceContext ctx;
		public Object req;
		public Object res;
		public boolean isStaticContents;
		public Step step;
		public Object opt;

		public Stat(TraceContext ctx, Object req, Object res) {
			this.ctx = ctx;
			this.req = req;
			this.res = res;
		}

		public Stat(TraceContext ctx) {
			this.ctx = ctx;
		}

	}

	/**
	 * 비동기 trace 시작 호출
	 * @param name  트랜잭션명
	 * @param className 진입 클래스 명
	 * @param methodName 진입 메소드명
	 * @param methodDesc 진입메소드 시그니쳐
	 * @param _this 진입객체
	 * @param arg 진입 파라미터
	 * @return 호출된 context
	 */
	public static Object startService(String name, String className, String methodName, String methodDesc, Object _this, Object[] arg) {
		// Returning null here makes the matching endService or endMethod call return at once, so
		// disabling transactions turns both ends into no-ops.
		if (conf.transaction_enabled == false)
			return null;
		try {
			TraceContext ctx = new TraceContext(conf._profile_collecting_mode);
			ctx.thread = Thread.currentThread();
			ctx.service_hash = HashUtil.hash(name);
			ctx.service_name = name;
			// Every elapsed value below, in endService and in the method steps, is measured from
			// this reset point.
			ctx.resetStartTime();
			// metric data
			// ----------------------------------------
			ctx.start_cpu = SysJMX.getCurrentThreadCPU();
			if (conf.trace_malloc_endpoint_enabled) {
				ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
			}
			// The txid must be set before registration, because endService later unregisters the
			// context by this id.
			ctx.txid = KeyGen.next();
			TraceContextManager.startAsync(ctx);
			PluginAppServiceStart.process(ctx, new HookArgs(className, methodName, methodDesc, _this, arg));
			// The step is null here, so endMethod on this object returns early unless startMethod
			// sets its service flag.
			return new LocalContext(ctx, null);
		} catch (Throwable t) {
			// A failure is logged and null is returned, so the instrumented code still runs, just
			// untraced.
			Logger.println("A124", 10, t);
		}
		return null;
	}

	/**
	 * Ends the transaction that startService opened; a null handle, a null context or an already
	 * closed context makes the call a no-op.
	 */
	public static void endService(Object stat, Object returnValue, Throwable th) {

		try {
			LocalContext localCtx = (LocalContext) stat;
			if (localCtx == null)
				return;
			TraceContext ctx = localCtx.context;
			if (ctx == null || ctx.closed) {
				return;
			}
			// The flag is set before any reporting, so a second call for the same context stops at
			// the check above.
			ctx.closed = true;
			// A null throwable keeps any exception already stored, such as one recorded by
			// methodError.
			if (th != null) {
				ctx.exception = th;
			}
			PluginAppServiceEnd.process(ctx);
			// The context is removed from the registry by txid, but its fields are still read
			// below to build the record.
			TraceContextManager.endAsync(ctx.txid);
			DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);
			ProfilePack profile = new ProfilePack();
			TxRecord tx = new TxRecord();
			tx.txid = ctx.txid;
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
			tx.endTime = ctx.endTime = DateUtil.currentTime();
			tx.elapsed = ctx.elapsed = ctx.getElapsedTime();
			if (tx.elapsed < 0) {
				ctx.elapsed = 0;
				tx.elapsed = 0;
			}
			// txid : for counter
			// ----------------------------------------
			tx.service = ctx.service_hash;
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

			// error
			// ----------------------------------------

			if (ctx.error != null) {
				if (!isIgnoreException(ctx.error.exception)) {
					tx.error = ctx.error.txErrorCode;
					tx.errorLevel = ctx.error.level;
				}
			} else if (ctx.exception != null && !isIgnoreException(ctx.exception)) {
				ErrorArg arg = new ErrorArg();
				arg.exception = ctx.exception;
				arg.message = ctx.exception.getMessage();
				arg.setTraceCtx(ctx);
				// Business exceptions are stored at level 10 and all others at level 20; in both
				// cases StatError returns the code kept in tx.error.
				if (isBizException(ctx.exception)) {
					tx.errorLevel = 10;
					tx.error = StatError.getInstance().addError(arg);
				} else {
					tx.errorLevel = 20;
					tx.error = StatError.getInstance().addError(arg);
				}
			} else if (ctx.customLeak > 0) {// customLeak
				ErrorArg arg = new ErrorArg();
				arg.exception = VALVADEX_ERROR.custom_leak;
				arg.message = VALVADEX_ERROR.custom_leak.getMessage();
				arg.setTraceCtx(ctx);
				tx.error = StatError.getInstance().addError(arg);
				tx.errorLevel = 20;
			}

			// httpc
			// ----------------------------------------
			tx.httpcCount = ctx.httpc_count;
			tx.httpcTime = ctx.httpc_time;

			// add counter
			// ----------------------------------------
			MeterService.getInstance().add(tx);

			// send profile
			// ----------------------------------------

			profile.oid = SecurityMaster.getInstance().OID;
			profile.transaction = tx;
			profile.time = tx.endTime;

			DataProfileAgent.sendProfile(ctx, profile, false);
			if (ReqLogConf.reqlog_enabled)
				ReqLogProxy.put(ctx);
		} catch (Throwable t) {
			// Any failure while reporting is logged and never reaches the instrumented code.
			Logger.println("A125", 10, t);
		}
	}

	/**
	 * Only the exact runtime class name is hashed and looked up, so a subclass of a listed
	 * exception does not match.
	 */
	private static boolean isBizException(Throwable ex) {
		return conf._enable_biz_exceptions && conf.biz_exceptions.contains(ex.getClass().getName().hashCode());
	}

	private static boolean isIgnoreException(Throwable ex) {
		return conf._enable_ignore_exceptions && conf.ignore_exceptions.contains(ex.getClass().getName().hashCode());
	}

	/**
	 * Static fields initialize when the class loads, so conf is set before any method above can
	 * run, despite its position.
	 */
	private static Configure conf = Configure.getInstance();

	/**
	 * Opens a method step on the current async context. With no context and auto transactions
	 * enabled, it instead starts a service named after classMethod.
	 */
	public static Object startMethod(int hash, String classMethod) {
		TraceContext ctx = TraceContextManager.getCurrentAsyncContext();
		if (ctx == null) {
			if (conf.trace_auto_transaction_enabled) {
				Object localContext = startService(classMethod, null, null, null, null, null);
				if (localContext != null) {
					((LocalContext) localContext).service = true;

					if (conf.trace_auto_transaction_backstack_enabled) {
						String stack = ThreadUtil.getStackTrace(Thread.currentThread().getStackTrace(), 2);

						// The caller stack is kept in two places: in AutoServiceStartAnalyzer and
						// as a message step in the new transaction's profile.
						AutoServiceStartAnalyzer.put(classMethod, stack);

						MessageStep m = new MessageStep();
						m.hash = HashUtil.hash("TRANSACTION BACKSTACK");
						DataTextAgent.MESSAGE.add(m.hash, "TRANSACTION BACKSTACK");
						m.desc = stack;

						((LocalContext) localContext).context.profile.add(m);

					}
				}
				// This is null when startService failed or transactions are disabled.
				return localContext;
			} else {
				return null;
			}
		}

		MethodStepX p = new MethodStepX();
		p.start_time = ctx.getElapsedTime();
		p.hash = hash;
		if (conf.profile_method_resource_enabled) {
			// CPU and allocation are read for ctx.thread by id, not for the calling thread, and
			// are stored as int offsets from the transaction start.
			p.start_cpu = (int) (SysJMX.getThreadCPU(ctx.thread.getId()) - ctx.start_cpu);
			if (conf.trace_malloc_step_enabled) {
				p.start_mem = (int) (SysJMX.getThreadAllocBytes(ctx.thread.getId()) - ctx.start_malloc);
			}
		}
		BuildPos.profileMethodPos(p, classMethod);
		// The step stays pushed until endMethod pops this same object.
		ctx.profile.push(p);

		return new LocalContext(ctx, p);
	}

	public static void endMethod(Object localContext, Throwable thr) {
		if (localContext == null)
			return;
		LocalContext lctx = (LocalContext) localContext;
		// An automatic transaction ends here with no return value, passing the method's throwable
		// on.
		if (lctx.service) {
			endService(lctx, null, thr);
			return;
		}

		MethodStepX step = (MethodStepX) lctx.step;
		if (step == null)
			return;

		TraceContext ctx = lctx.context;
		if (ctx == null) {
			return;
		}

		// For example, a step that started 120 ms into the transaction and ends at 150 ms gets an
		// elapsed time of 30.
		step.elapsed = ctx.getElapsedTime() - step.start_time;

		ctx.profile.pop(step);
	}

	/**
	 * Only the first throwable stored on a context is kept; later ones are ignored, so endService
	 * reports the earliest.
	 */
	public static void methodError(String classMethod, Throwable thr) {
		if (thr == null)
			return;

		TraceContext ctx = TraceContextManager.getCurrentAsyncContext();
		if (ctx == null || ctx.exception != null)
			return;

		ctx.exception = thr;

		if (conf.profile_method_error_stack) {
			StackTraceElement[] se = thr.getStackTrace();
			StringBuffer sb = new StringBuffer();
			sb.append(thr.toString()).append("\n");
			// The trace is cut at the configured depth; with a depth of 5 and 40 frames, only 5
			// frame lines follow the exception text.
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
	 * Unlike most hooks here, this one uses the local context rather than the async one. Name and
	 * hash are updated together so they stay consistent.
	 */
	public static void setServiceName(String name) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null && name != null) {
			ctx.service_name = name;
			ctx.service_hash = HashUtil.hash(name);
		}
	}

	/**
	 * Only lookups that return a DataSource are recorded; any other object is ignored.
	 */
	public static void ctxLookup(Object thisObj, Object ctx) {
		if (ctx instanceof DataSource) {
			LoadedContext.put((DataSource) ctx);
		}
	}

	public static void traceHelperStart(String className, String methodName, String methodDesc, Object thisObj, Object[] arg) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;

		PluginTraceHelperStart.process(ctx, new HookArgs(className, methodName, methodDesc, thisObj, arg));
	}

	/**
	 * Unlike traceHelperStart, this calls the plugin even when no local context exists, passing
	 * null.
	 */
	public static void traceHelperEnd(String className, String methodName, String methodDesc, Object thisObj, Object rtn) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		PluginTraceHelperEnd.process(ctx, new HookReturn(className, methodName, methodDesc, thisObj, rtn));
	}

	/**
	 * The error is only counted in StatError; ctx.exception is left unchanged, so this alone does
	 * not set tx.error in endService.
	 */
	public static void exception(Throwable t) {
		TraceContext ctx = TraceContextManager.getCurrentAsyncContext();
		if (ctx == null || t == null) {
			return;
		}
		ErrorArg arg = new ErrorArg();
		arg.exception = t;
		arg.message = t.getMessage();
		arg.setTraceCtx(ctx);
		StatError.getInstance().addError(arg);
	}

	/**
	 * A value of 0 means the hash is not computed yet. The first call computes it and registers
	 * the message text once.
	 */
	private static int CAP_ARG = 0;

	public static void capArgs(String className, String methodName, String methodDesc, Object thisObj, Object[] arg) {

		TraceContext ctx = TraceContextManager.getCurrentAsyncContext();
		if (ctx == null) {
			return;
		}

		if (CAP_ARG == 0) {
			CAP_ARG = HashUtil.hash("method-args");
			DataTextAgent.MESSAGE.add(CAP_ARG, "method-args");
		}

		// Failures while formatting are swallowed, so argument capture never disturbs the traced
		// method.
		try {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = CAP_ARG;
			step.desc = toString(className, methodName, methodDesc, arg);
			ctx.profile.add(step);
		} catch (Throwable e) {
		}
	}

	private static int CAP_RETURN = 0;

	public static void capReturn(String className, String methodName, String methodDesc, Object thisObj, Object rtn) {
		TraceContext ctx = TraceContextManager.getCurrentAsyncContext();
		if (ctx == null) {
			return;
		}

		if (CAP_RETURN == 0) {
			CAP_RETURN = HashUtil.hash("method-return");
			DataTextAgent.MESSAGE.add(CAP_RETURN, "method-return");
		}

		try {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = CAP_RETURN;
			step.desc = toStringRTN(className, methodName, methodDesc, rtn);
			ctx.profile.add(step);
		} catch (Throwable e) {
		}
	}

	private static int CAP_THIS = 0;

	public static void capThis(String className, String methodDesc, Object thisObj) {
		TraceContext ctx = TraceContextManager.getCurrentAsyncContext();
		if (ctx == null) {
			return;
		}

		if (CAP_THIS == 0) {
			CAP_THIS = HashUtil.hash("class-constructor");
			DataTextAgent.MESSAGE.add(CAP_THIS, "class-constructor");
		}

		try {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = CAP_THIS;
			step.desc = toStringTHIS(className, methodDesc, thisObj);
			ctx.profile.add(step);
		} catch (Throwable e) {
		}
	}

	/**
	 * Produces "Class.method [a,b]", with each argument cut to 80 characters; a null or empty
	 * argument array gives just "Class.method".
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
			if (i > 0) {
				sb.append(",");
			}
			String arstr = StringUtil.limiting(ObjectUtil.toString(arg[i]), 80);
			sb.append(arstr);
		}
		sb.append("]");

		return sb.toString();
	}

	/**
	 * The brackets are always added, even for a null return value.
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
	 * Produces "Class [object]" for a captured constructor, with the object text cut to 80
	 * characters.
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
}
