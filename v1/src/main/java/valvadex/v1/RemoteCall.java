/*
 * Tracks remote calls through TxRemote. start and end bracket a live call via RemoteCallCtx, while
 * the trace methods record a finished call with a known elapsed time.
 */
package valvadex.v1;

import valvadex.agent.api.trace.TxRemote;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.HttpcContext;

@Weaving 
public class RemoteCall {
	public static RemoteCallCtx start(String host, int port, String url) {
		HttpcContext ctx = TxRemote.start(host, port, url);
		// A null context from TxRemote yields null, which end ignores.
		if (ctx == null)
			return null;

		RemoteCallCtx rcCtx = new RemoteCallCtx();
		rcCtx.httpc = ctx;
		return rcCtx;
	}

	public static void end(RemoteCallCtx rcCtx, Throwable thr) {
		if (rcCtx == null)
			return;
		TxRemote.end(rcCtx.httpc, thr);
	}

	/**
	 * Does nothing when ctx is null, unlike the overload that takes no context.
	 */
	public static void trace(TraceCtx ctx, String host, int port, String url, int elapsed, Throwable thr) {
		if (ctx == null)
			return;
		TxRemote.trace(ctx.ctx, host, port, url, elapsed, thr);
	}

	public static void trace(String host, int port, String url, int elapsed, Throwable thr) {
		TxRemote.trace(host, port, url, elapsed, thr);
	}
}
