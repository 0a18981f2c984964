package valvadex.weaving.v1;

/**
 * The plug-in's copy of the weaving API: empty, the agent weaves its master into it.
 */
public class Trace {
	public static TraceCtx start(String name) {
		return null;
	}

	public static void end(TraceCtx ctx, Throwable thr) {
	}
}
