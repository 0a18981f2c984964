/*
 * Runs the standard-output capture logic against System.err and uses the stderr category and
 * switch, which the constructor's true flag selects.
 */
package valvadex.logsink.std;

/**
 * StdOutSenderThread for System.err: category logsink_category_stderr, switch
 * logsink_stderr_enabled.
 */
public class StdErrSenderThread extends StdOutSenderThread {
	private static StdErrSenderThread instance;

	public static synchronized StdErrSenderThread getInstance() {
		if (instance == null) {
			instance = new StdErrSenderThread();
			instance.setName("ValvaDex-StdErrSender");
			instance.setDaemon(true);
			instance.start();
			// The capturing stream wraps the current System.err, so output still reaches it, and
			// it is installed only after the sender thread has started.
			System.setErr(instance.capture(System.err));
		}
		return instance;
	}

	private StdErrSenderThread() {
		super(true);
	}
}
