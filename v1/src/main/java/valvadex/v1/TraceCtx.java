/*
 * Holds one agent TraceContext for the Trace API and writes service name, remote IP, errors and
 * multi-transaction ids into it. The two mtrace methods are a pair over the same configured keys:
 * mtrace(HPUT) writes poid, spec and caller values out through m.put, and mtrace(HGET) reads them
 * back into a context. Both return at once when ConfMTrace.mtrace_enabled is false. stepId keeps
 * the caller step id from the last put.
 */
package valvadex.v1;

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

	/**
	 * A null url is ignored; the hash is stored beside the name.
	 */
	public void name(String url) {
		if (url == null)
			return;
		ctx.service_name = url;
		ctx.service_hash = HashUtil.hash(url);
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

	/**
	 * A null or empty mtid returns 0 and leaves the context alone.
	 */
	public long setMtid(String mtid) {
		if (mtid != null && mtid.length() > 0) {
			ctx.customTrace(mtid);
			return ctx.mtid;
		}
		return 0;
	}

	/**
	 * Only the first call per context decides; later calls return 0. Example: next 123456 gives
	 * 1234 % 100 = 34, which is below rate 50, so mtid is set. When not sampled, the first call
	 * returns whatever mtid already held.
	 */
	public long startMtidByRate(int rate) {
		if (!ctx.mtid_build_checked) {
			long next = KeyGen.next();
			// sample by rate percent using two digits of the generated key
			if (Math.abs((next / 100) % 100) < rate) {
				ctx.mtid = next;
			}
			ctx.mtid_build_checked = true;
			return ctx.mtid;
		} else {
			return 0;
		}
	}

	public void mtrace(HGET m) {
		if (!ConfMTrace.mtrace_enabled) {
			return;
		}
		String value;
		value = m.get(ConfMTrace._trace_mtrace_poid_key);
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
			// The caller key is sent only when the context has a multi-transaction id, and it
			// takes a fresh step id.
			if (ctx.mtid != 0) {
				stepId = TraceContext.getNextCallerStepId();
				// send the key
				m.put(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
			}
		}
	}
}
