/*
 * Routes each TraceContext to the current ReqThread, which starts as a no-op until update picks a
 * writer: mode 1 selects the sink thread, any other mode the file thread.
 */
package valvadex.reqlog;

import valvadex.agent.trace.TraceContext;
import valvadex.reqlog.file.ReqLogThread;
import valvadex.reqlog.sink.ReqLogSinkThread;

public class ReqLogProxy {
	static ReqThread thread = new ReqThread() {
		@Override
		public void add(TraceContext ctx) {
		}
	};

	public static void put(TraceContext ctx) {
		thread.add(ctx);

	}

	public static void update(int mode) {
		switch (mode) {
		case 1:
			thread = ReqLogSinkThread.getInstance();
			break;
		default:
			thread = ReqLogThread.getInstance();
			break;
		}
	}
}
