/*
 * Static helpers for tracing outbound HTTP calls on a TraceCtx. The first mtrace builds the header
 * map to send, and the second reads the same three keys back from a received map into the context.
 * start copies ctx.stepId into the call spec, so calling mtrace first makes the call carry the
 * step id that was put in the header. The HttpCallCtx that start returns is then handed to end.
 */
package valvadex.weaving.v1;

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

		// The map is always returned non-null, and it is empty when the feature is off.
		Map<String, String> header = new HashMap<String, String>();
		if (ConfMTrace.mtrace_enabled == false) {
			return header;
		}
		// This entry is added even when ctx is null; the entries below need ctx.
		header.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());

		if (ctx != null) {
			if (ConfMTrace.stat_mtrace_enabled) {
				header.put(ConfMTrace._trace_mtrace_spec_key1, ctx.ctx.transferSPEC_URL1());
			}

			// The new step id is kept on ctx so that a later start reuses it.
			if (ctx.ctx.mtid != 0) {
				ctx.stepId = TraceContext.getNextCallerStepId();
				header.put(ConfMTrace._trace_mtrace_caller_key, ctx.ctx.transferMTID_CALLERTX(ctx.stepId));
			}
		}

		return header;
	}

	/**
	 * Missing keys leave the context unchanged; trInfo must not be null once ctx is set and the
	 * feature is on.
	 */
	public static void mtrace(TraceCtx ctx, Map<String, String> trInfo) {
		if (ctx == null) {
			return;
		}
		if (ConfMTrace.mtrace_enabled == false)
			return;

		String value;
		value = trInfo.get(ConfMTrace._trace_mtrace_poid_key);
		if (value != null)
			ctx.ctx.setCallerPOID(value);

		value = trInfo.get(ConfMTrace._trace_mtrace_spec_key1);
		if (value != null)
			ctx.ctx.setTransferSPEC_URL1(value);

		value = trInfo.get(ConfMTrace._trace_mtrace_caller_key);
		if (value != null)
			ctx.ctx.setTransferMTID_CALLERTX(value);
	}

	/**
	 * Returns null for a null ctx or a failed start; end accepts that null.
	 */
	public static HttpCallCtx start(TraceCtx ctx, String driver, String host, int port, String url, String param) {
		if (ctx == null) {
			return null;
		}
		HttpCallSpec spec = new HttpCallSpec();
		spec.stepId = ctx.stepId;
		spec.driver = driver;
		spec.host = host;
		spec.port = port;
		spec.url = url;
		spec.parameter = param;

		HttpcContext orgCtx = TxHttpC.startHttpCall(spec);
		if (orgCtx == null) {
			return null;
		}
		HttpCallCtx hctx = new HttpCallCtx();
		hctx.httpc = orgCtx;
		return hctx;
	}
	
	public static HttpCallCtx start(String host, int port, String url) {
		HttpcContext orgCtx = TxHttpC.startNonBlockHttpc(host, port,url);
		if (orgCtx == null) {
			return null;
		}
		HttpCallCtx hctx = new HttpCallCtx();
		hctx.httpc = orgCtx;
		return hctx;
	}


	public static void end(HttpCallCtx hctx, int status, String status_reason, Throwable thr) {
		if( hctx != null) {
			TxHttpC.endHttpc( hctx.httpc, status, status_reason, thr);
		}
	}
	
	public static void trace(TraceCtx ctx, String host, int port, String url, int elapsed, int status, String reason, Throwable thr) {
		if (ctx != null) {
			TxHttpC.trace(ctx.ctx, host, port, url, elapsed, status, reason, thr);
		}
	}
	
	public static void trace(String host, int port, String url, int elapsed, int status, String reason, Throwable thr) {
		TxHttpC.trace(host, port, url, elapsed, status, reason, thr);
	}
}
