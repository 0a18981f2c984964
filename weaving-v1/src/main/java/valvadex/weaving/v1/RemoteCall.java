/*
 * Static tracing entry points for remote calls that delegate to TxRemote. start wraps the returned
 * HttpcContext in a RemoteCallCtx, or returns null. end ignores null, so a failed start needs no
 * special handling by the caller.
 */
package valvadex.weaving.v1;

import valvadex.agent.api.trace.TxRemote;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.HttpcContext;

@Weaving
public class RemoteCall {
	public static RemoteCallCtx start(String host, int port, String url){
		
		HttpcContext ctx = TxRemote.start(host, port, url);
		if(ctx == null){
			return null;
		}
		RemoteCallCtx rcCtx = new RemoteCallCtx();
		rcCtx.httpc = ctx;
		
		return rcCtx;
	}
	
	public static void end(RemoteCallCtx rcCtx, Throwable thr){
		if(rcCtx != null)
			TxRemote.end( rcCtx.httpc, thr);
	}
	
	/**
	 * Does nothing when ctx is null.
	 */
	public static void trace(TraceCtx ctx, String host, int port, String url, int elapsed, Throwable thr){
		if(ctx != null)
			TxRemote.trace(ctx.ctx, host, port, url, elapsed, thr);
	}
	
	public static void trace(String host, int port, String url, int elapsed, Throwable thr){
		TxRemote.trace(host, port, url, elapsed, thr);
	}
}
