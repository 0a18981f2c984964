package valvadex.agent.proxy;

import valvadex.agent.Logger;
import valvadex.agent.trace.PrePost;
import valvadex.agent.trace.TraceContext;

public class HttpPlay2Factory {
	private static final String PLAY2_TRACE = "valvadex.xtra.play2.Play2Trace";

	/**
	 * Used when the Play-side module cannot be loaded: end reports at once, since without the
	 * module the result cannot be followed to completion.
	 */
	public final static IPlay2Trace dummy = new IPlay2Trace() {
		public void start(TraceContext ctx, Object req) {
		}

		// post() runs at once, so the transaction is closed with the result as it is.
		public Object end(TraceContext ctx, Object result, PrePost prePost) {
			prePost.post();
			return result;
		}

		// Returning null from a reject method means no reject result is produced.
		public Object rejectHtml(String html) {
			return null;
		}

		public Object rejectUrl(String url) {
			return null;
		}

		public Object rejectText(String message) {
			return null;
		}
	};

	public static IPlay2Trace create(ClassLoader parent) {
		try {
			// A null loader means the agent jar does not carry the play2 module.
			ClassLoader loader = LoaderManager.getPlay2Loader(parent);
			if (loader == null)
				return dummy;
			Class<?> c = Class.forName(PLAY2_TRACE, true, loader);
			return (IPlay2Trace) c.newInstance();
		} catch (Throwable e) {
			Logger.println("A403", 10, "fail to create", e);
		}
		return dummy;
	}
}
