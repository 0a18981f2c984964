package example;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.weaving.v1.Trace;
import valvadex.weaving.v1.TraceCtx;

/**
 * Template of a demo plug-in: ExampleServer.work becomes a transaction "demo.work", started through
 * the bundled copy of the weaving API.
 */
@Weaving
public class ExampleServer {
	/**
	 * OriginMethod.call() runs the original body of work; finally ends the trace even when that
	 * body throws.
	 */
	public static String work(String name) {
		TraceCtx t = Trace.start("demo.work");
		try {
			return (String) OriginMethod.call();
		} finally {
			Trace.end(t, null);
		}
	}
}
