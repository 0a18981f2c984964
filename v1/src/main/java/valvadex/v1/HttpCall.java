/*
 * Bridges plug-in code to the agent's HTTP call tracing. The mtrace pair carries tracing values
 * across a call: the first builds the outgoing header map and the second copies incoming header
 * values into the caller's context. start and end bracket a live call through an HttpCallCtx
 * wrapper. The trace overloads record a call that has already finished, with its elapsed time.
 * Every method returns quietly on a null context or when propagation is off.
 */
package valvadex.v1;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;

@Weaving
public class HttpCall {
	public static Map<String, String> mtrace(TraceCtx ctx) {
		Map<String, String> header = new HashMap<String, String>();
		if (!ConfMTrace.mtrace_enabled)
			return header;

		// The POID goes into the header whenever propagation is on, even when ctx is null.
		header.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
		if (ctx != null) {
			if (ConfMTrace.stat_mtrace_enabled) {
				header.put(ConfMTrace._trace_mtrace_spec_key1, ctx.ctx.transferSPEC_URL1());
			}
			// A nonzero mtid overwrites ctx.stepId here. start later copies ctx.stepId into the
			// HttpCallSpec, so calling mtrace before start ties the caller header to the step that
			// gets recorded.
			if (ctx.ctx.mtid != 0) {
				ctx.stepId = TraceContext.getNextCallerStepId();
				header.put(ConfMTrace._trace_mtrace_caller_key, ctx.ctx.transferMTID_CALLERTX(ctx.stepId));
			}
		}
		return header;
	}

	/**
	 * Receiving side: copies each of the three header values found in trInfo onto ctx.ctx, and
	 * leaves the context unchanged for absent keys. trInfo must be non-null once ctx is non-null
	 * and propagation is on.
	 */
	public static void mtrace(TraceCtx ctx, Map<String, String> trInfo) {
		if (ctx == null || ConfMTrace.mtrace_enabled == false)
			return;

		String value = null;
		value = trInfo.get(ConfMTrace._trace_mtrace_poid_key);
		if (value != null) {
			ctx.ctx.setCallerPOID(value);
		}
		value = trInfo.get(ConfMTrace._trace_mtrace_spec_key1);
		if (value != null) {
			ctx.ctx.setTransferSPEC_URL1(value);
		}
		value = trInfo.get(ConfMTrace._trace_mtrace_caller_key);

		if (value != null) {
			ctx.ctx.setTransferMTID_CALLERTX(value);
		}
	}

	public static HttpCallCtx start(TraceCtx ctx, String driver, String host, int port, String url, String param) {
		if (ctx == null)
			return null;

		HttpCallSpec spec = new HttpCallSpec();
		spec.stepId = ctx.stepId;
		spec.driver = driver;
		spec.host = host;
		spec.port = port;
		spec.url = url;
		spec.parameter = param;

		HttpcContext orgCtx = TxHttpC.startHttpCall(spec);
		// The agent may decline to start the call. end accepts the null this returns, so callers
		// need no check.
		if (orgCtx == null)
			return null;
		HttpCallCtx hctx = new HttpCallCtx();
		hctx.httpc = orgCtx;
		return hctx;
	}

	/**
	 * Variant without a TraceCtx, started through TxHttpC.startNonBlockHttpc.
	 */
	public static HttpCallCtx start(String host, int port, String url) {
		HttpcContext orgCtx = TxHttpC.startNonBlockHttpc(host, port, url);
		if (orgCtx == null)
			return null;
		HttpCallCtx hctx = new HttpCallCtx();
		hctx.httpc = orgCtx;
		return hctx;
	}

	public static void end(HttpCallCtx hctx, int status, String status_reason, Throwable thr) {
		if (hctx == null)
			return;
		TxHttpC.endHttpc(hctx.httpc, status, status_reason, thr);
	}

	public static void trace(TraceCtx ctx, String host, int port, String url, int elapsed, int status,
			String status_reason, Throwable thr) {
		if (ctx == null)
			return;
		TxHttpC.trace(ctx.ctx, host, port, url, elapsed, status, status_reason, thr);
	}

	public static void trace(String host, int port, String url, int elapsed, int status, String status_reason,
			Throwable thr) {
		TxHttpC.trace(host, port, url, elapsed, status, status_reason, thr);
	}
}
