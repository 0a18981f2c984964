package valvadex.agent.counter.meter;

import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.EventPack;
import valvadex.util.DateUtil;
import valvadex.util.IntKeyLinkedMap;

/**
 * Transactions that ran at least blocking_detect_time ms mark their service as blocking. One
 * event per service and minute reports how many such transactions ended since the previous event
 * and the longest of them.
 */
public class BlockingDetect {
	private static BlockingDetect instance;

	public static synchronized BlockingDetect getInstance() {
		if (instance == null) {
			instance = new BlockingDetect();
		}
		return instance;
	}

	private static final long EVENT_INTERVAL = 60 * 1000L;

	private static class Slow {
		long lastEvent;
		int count;
		int maxElapsed;
	}

	private IntKeyLinkedMap<Slow> table = new IntKeyLinkedMap<Slow>().setMax(1000);

	public void add(int serviceHash, String serviceName, long endTime, int elapsed) {
		int count;
		int max;
		synchronized (this) {
			Slow s = table.get(serviceHash);
			if (s == null) {
				s = new Slow();
				table.put(serviceHash, s);
			}
			s.count++;
			if (elapsed > s.maxElapsed)
				s.maxElapsed = elapsed;
			// Within 60 s of the previous event the hit is only accumulated. The first hit for a
			// service always reports, since lastEvent starts at 0; with an event at 100000, a hit
			// at 130000 accumulates and one at 160000 reports.
			if (endTime < s.lastEvent + EVENT_INTERVAL)
				return;
			s.lastEvent = endTime;
			count = s.count;
			max = s.maxElapsed;
			// Reset under the lock, so each transaction is reported in exactly one event.
			s.count = 0;
			s.maxElapsed = 0;
		}
		// Built and sent outside the lock.
		EventPack e = new EventPack();
		e.title = "BLOCKING_DETECTED";
		e.level = 20;
		e.message = serviceName + ": " + count + " transaction(s) over " + ConfThrottle.blocking_detect_time
				+ " ms, longest " + max + " ms, last ended " + DateUtil.timestamp(endTime);
		DataPackSender.send(e);
	}
}
