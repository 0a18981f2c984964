/*
 * Checks that HttpcTraceHelper.start writes multi-service headers on an HttpURLConnection that a
 * callee TraceContext can decode. The first test sets the caller's ids, starts tracing on an
 * unopened connection, passes the three request properties to the callee's setters, and compares
 * the resulting fields. The second test checks a caller without an mtid.
 */
package valvadex.agent.trace.httpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.HttpcStepX;

/**
 * The multi-service link: the headers HttpcTraceHelper writes on an outgoing HttpURLConnection,
 * read back the way the called agent reads them, name the caller's mtid, depth, transaction, step,
 * agent and service.
 */
public class MtraceHeadersTest {

	@Test
	public void calleeReadsWhatCallerWrote() throws Exception {
		TraceContext caller = new TraceContext(1);
		caller.txid = 0x1234567890abL;
		caller.mtid = -987654321012345L;
		caller.mdepth = 2;
		caller.service_hash = 4242;
		HttpcStepX step = new HttpcStepX();
		step.stepId = 77;
		// openConnection does not connect, so port 1 is never contacted, and request properties
		// can still be set.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:1/next?x=1").openConnection();
		HttpcTraceHelper.start(caller, step, new HookArgs("c", "getInputStream", "()", conn, new Object[0]));

		// Only the path and query are kept, without scheme or host.
		assertEquals("/next?x=1", caller.httpc_url);
		TraceContext callee = new TraceContext(1);
		callee.setCallerPOID(conn.getRequestProperty(ConfMTrace._trace_mtrace_poid_key));
		callee.setTransferMTID_CALLERTX(conn.getRequestProperty(ConfMTrace._trace_mtrace_caller_key));
		callee.setTransferSPEC_URL1(conn.getRequestProperty(ConfMTrace._trace_mtrace_spec_key1));
		assertEquals(caller.mtid, callee.mtid);
		// The callee's depth is the caller's 2 plus one.
		assertEquals(3, callee.mdepth);
		assertEquals(caller.txid, callee.mcaller_txid);
		assertEquals(77, callee.mcaller_stepId);
		// Caller and callee share this JVM, so the caller oid is this agent's own OID.
		assertEquals(Configure.OID, callee.mcaller_oid);
		assertEquals(4242, callee.mcaller_url_hash);
	}

	@Test
	public void noCallerHeaderWithoutMtid() throws Exception {
		TraceContext caller = new TraceContext(1);
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:1/").openConnection();
		HttpcTraceHelper.start(caller, new HttpcStepX(), new HookArgs("c", "getInputStream", "()", conn, new Object[0]));
		assertNull(conn.getRequestProperty(ConfMTrace._trace_mtrace_caller_key));
		// The poid header is written even when the caller header is left out.
		assertEquals(TraceContext.transferPOID(), conn.getRequestProperty(ConfMTrace._trace_mtrace_poid_key));
	}
}
