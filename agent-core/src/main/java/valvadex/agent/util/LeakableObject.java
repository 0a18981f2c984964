package valvadex.agent.util;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.step.Step;

/**
 * Held by a connection wrapper; if the wrapper is collected before close() was called, the
 * connection leaked and the prepared error is reported.
 */
public class LeakableObject {
	public final LeakErrorData error;
	private volatile boolean closed = false;

	public LeakableObject(Throwable error, int dbc, int service, long time, Step[] steps, boolean fullstack) {
		this.error = new LeakErrorData(error, dbc, service, steps, fullstack);
		this.error.time = time;
	}

	public void close() {
		closed = true;
	}

	/**
	 * Runs on the finalizer thread. The report is queued on AsyncRunner rather than processed
	 * here.
	 */
	protected void finalize() throws Throwable {
		if (closed)
			return;
		// Set before reporting, so a repeated call reports nothing.
		closed = true;
		// The full-stack log needs both the per-object flag and the config switch.
		if (error.canStackTrace && Configure.getInstance().trace_dbc_leak_fullstack_log_enabled) {
			Logger.println("LEAK " + error.error.getMessage() + " dbc=" + error.dbc, error.error);
		}
		AsyncRunner.getInstance().add(error);
	}
}
