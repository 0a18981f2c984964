/*
 * Wraps one TraceContext and edits it: service name and hash, remote IP, error and the mtid that
 * links traces across calls. The HPUT form of mtrace writes POID, spec and caller values under the
 * ConfMTrace keys. The HGET form reads those same keys back into ctx, and both do nothing while
 * multi-trace is off.
 */
package valvadex.weaving.v1;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.TraceContext;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.KeyGen;

@Weaving
public class TraceCtx {
	public TraceContext ctx;
	public long stepId;

	public void name(String url) {
		if (url != null) {
			ctx.service_name = url;
			ctx.service_hash = HashUtil.hash(url);
		}
	}

	public void error(Throwable t) {
		ErrorArg arg = new ErrorArg();
		arg.exception = t;
		arg.message = t.getMessage();
		arg.setTraceCtx(ctx);
	}

	public void ipaddr(String addr) {
		ctx.remoteIp = IPUtil.toInt(addr);
	}

	public long setMtid(String mtid) {
		if (mtid != null && mtid.length() > 0) {
			ctx.customTrace(mtid);
			return ctx.mtid;
		} else {
			return 0;
		}
	}

	/**
	 * Sampling happens once per context: the first call draws a key and keeps it as mtid if
	 * abs((next/100)%100), always 0 to 99, is below rate; next 123456 gives 34, kept for rate 35
	 * or more. Later calls return 0.
	 */
	public long startMtidByRate(int rate) {
		if (ctx.mtid_build_checked == false) {
			long next = KeyGen.next();
			if (Math.abs((next / 100L) % 100) < rate) {
				ctx.mtid = next;
			}
			ctx.mtid_build_checked=true;
			return ctx.mtid;
		}else {
			return 0;
		}
	}

	public void mtrace(HGET m) {
		if (!ConfMTrace.mtrace_enabled)
			return;
		String value = m.get(ConfMTrace._trace_mtrace_poid_key);
		if (value != null) {
			ctx.setCallerPOID(value);
		}
		value = m.get(ConfMTrace._trace_mtrace_spec_key1);
		if (value != null) {
			ctx.setTransferSPEC_URL1(value);
		}
		value = m.get(ConfMTrace._trace_mtrace_caller_key);
		if (value != null) {
			ctx.setTransferMTID_CALLERTX(value);
		}
	}

	public void mtrace(HPUT m) {
		if (!ConfMTrace.mtrace_enabled) {
			return;
		}
		m.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
		if (ctx != null) {
			if (ConfMTrace.stat_mtrace_enabled) {
				m.put(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
			}
			if (ctx.mtid != 0) {
				// stepId keeps the step id sent inside the caller value.
				stepId = TraceContext.getNextCallerStepId();
				m.put(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
			}

		}
	}

}
