package valvadex.agent.warning;

import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.stat.ErrorArg;
import valvadex.lang.pack.EventPack;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.BitUtil;
import valvadex.util.RequestQueue;

/**
 * Turns reported errors into warning events: one event per error class and service, repeats
 * within SILENT_TIME are only counted and reported with the next event.
 */
public class ExceptionWarning extends Thread {
	private static ExceptionWarning instance;

	public static synchronized ExceptionWarning getInstance() {
		if (instance == null) {
			instance = new ExceptionWarning();
			instance.setName("ValvaDex-ExceptionWarning");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * Each key stays quiet for 300000 ms (5 minutes) after each event it sends.
	 */
	private static final long SILENT_TIME = 5 * 60 * 1000L;
	private static final int MAX_KEYS = 1000;

	private Configure conf = Configure.getInstance();
	/**
	 * At most 1000 pending errors, the same number as MAX_KEYS.
	 */
	private RequestQueue<ErrorArg> queue = new RequestQueue<ErrorArg>(MAX_KEYS);

	/**
	 * Key = class hash and service hash; value = {time of the last event, errors suppressed since}.
	 */
	private Map<Long, long[]> sent = new LinkedHashMap<Long, long[]>() {
		// Insertion order: putting an existing key does not move it. Once 1000 newer keys arrive
		// it is evicted, and its next error sends an event at once.
		protected boolean removeEldestEntry(Map.Entry<Long, long[]> eldest) {
			return size() > MAX_KEYS;
		}
	};

	/**
	 * Never blocks: a full queue drops the error.
	 */
	public void addError(ErrorArg arg) {
		if (arg != null)
			queue.put(arg);
	}

	public void run() {
		while (true) {
			// The sent map is only read and written on this thread.
			ErrorArg arg = queue.get();
			try {
				process(arg);
			} catch (Throwable t) {
				Logger.println("ExceptionWarning", 10, t);
			}
		}
	}

	private void process(ErrorArg arg) {
		if (conf.exception_enabled == false)
			return;
		// status_error and httpc_error are also gated by exception_status_code_enable.
		boolean statusError = arg.exception == VALVADEX_ERROR.status_error || arg.exception == VALVADEX_ERROR.httpc_error;
		if (statusError && conf.exception_status_code_enable == false)
			return;

		long now = System.currentTimeMillis();
		Long key = BitUtil.composite(arg.classNameHash, arg.serviceHash);
		long[] rec = sent.get(key);
		// Within the window only the counter grows. The event time does not move, so the window is
		// never extended.
		if (rec != null && now < rec[0] + SILENT_TIME) {
			rec[1]++;
			return;
		}
		// The suppressed count is read from the old record before that record is replaced.
		long suppressed = rec == null ? 0 : rec[1];
		sent.put(key, new long[] { now, 0 });

		EventPack p = new EventPack();
		p.level = arg.level;
		p.title = "EXCEPTION";
		String msg = arg.className;
		if (arg.message != null)
			msg += " : " + arg.message;
		// For example, 12 suppressed errors add " (+12 more in the previous 5 min)". Repeats are
		// only shown once another event for the key is sent.
		if (suppressed > 0)
			msg += " (+" + suppressed + " more in the previous " + (SILENT_TIME / 60000) + " min)";
		p.message = msg;
		DataPackSender.send(p);
	}
}
