package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.EventPack;
import valvadex.util.IPUtil;

/**
 * Agent events for recursive entries, rejected requests and sustained heap use, each kind rate
 * limited so a storm of occurrences gives one event per interval.
 */
public class Alert {
	private static Configure conf = Configure.getInstance();

	/**
	 * Rejection events go out at most once per 30 seconds.
	 */
	private static final long REJECT_EVENT_INTERVAL = 30000L;

	private static long last_recursive;
	private static long last_heap;
	private static long last_rejected;
	private static int rejected_count;

	/**
	 * The interval is checked and stamped under the class lock, so concurrent callers send at most
	 * one event per interval. A failed send still uses up the interval.
	 */
	public static void recursive(int serviceHash, String serviceName, int remoteIp, int depth) {
		long now = System.currentTimeMillis();
		synchronized (Alert.class) {
			if (now < last_recursive + conf.recursive_event_interval)
				return;
			last_recursive = now;
		}
		send("RECURSIVE_CALL", "service=" + serviceName + " depth=" + depth + " client=" + ip(remoteIp));
	}

	/**
	 * Rejections are counted; one event per interval reports the count since the previous event
	 * and the last rejected service.
	 */
	public static void rejected(int serviceHash, String serviceName, int remoteIp) {
		long now = System.currentTimeMillis();
		int count;
		synchronized (Alert.class) {
			// Counted before the interval check, so suppressed rejections are included in the next
			// event's count.
			rejected_count++;
			if (now < last_rejected + REJECT_EVENT_INTERVAL)
				return;
			last_rejected = now;
			count = rejected_count;
			rejected_count = 0;
		}
		send("REQUEST_REJECT", count + " request(s) rejected, last service=" + serviceName + " client=" + ip(remoteIp));
	}

	public static void heapRate(float rate) {
		long now = System.currentTimeMillis();
		synchronized (Alert.class) {
			if (now < last_heap + conf.heap_event_interval)
				return;
			last_heap = now;
		}
		Runtime rt = Runtime.getRuntime();
		long used = rt.totalMemory() - rt.freeMemory();
		// (int)(rate*10)/10f keeps one decimal, e.g. 87.46 becomes 87.4.
		send("HEAP_USAGE", "heap used " + ((int) (rate * 10)) / 10f + "% (" + (used / 1024 / 1024) + "MB of "
				+ (rt.totalMemory() / 1024 / 1024) + "MB, max " + (rt.maxMemory() / 1024 / 1024) + "MB)");
	}

	private static String ip(int remoteIp) {
		// 0 is shown as "-" for a client with no known address.
		return remoteIp == 0 ? "-" : IPUtil.toString(remoteIp);
	}

	private static void send(String title, String message) {
		EventPack e = new EventPack();
		e.title = title;
		e.message = message;
		e.level = 20;
		DataPackSender.send(e);
	}
}
