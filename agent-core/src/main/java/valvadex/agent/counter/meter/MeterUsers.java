package valvadex.agent.counter.meter;

import valvadex.agent.conf.ConfUser;
import valvadex.util.LongEnumer;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.cardinality.HyperLogLog;

/**
 * Real-time users: the web clients seen in the last five minutes. users maps each client id to
 * the time it was last seen, capped at wclient_max_count clients; the estimate is a HyperLogLog
 * built from it, so the register bits can be merged across agents and intervals.
 */
public class MeterUsers {
	private static final long WINDOW = 5 * 60 * 1000L;
	private static final int LOG2M = 10;

	/**
	 * The cap is taken once at class load; later changes of wclient_max_count do not resize it.
	 */
	public static LongKeyLinkedMap<long[]> users = new LongKeyLinkedMap<long[]>().setMax(ConfUser.wclient_max_count);

	public static void add(long wclientId) {
		// Id 0 means no client and is ignored.
		if (wclientId == 0)
			return;
		long now = System.currentTimeMillis();
		long[] seen = users.get(wclientId);
		if (seen == null) {
			users.put(wclientId, new long[] { now });
		} else {
			// Updates the stored time in place instead of adding a new entry.
			seen[0] = now;
		}
	}

	/**
	 * Drops the clients not seen within the window and estimates the rest.
	 */
	public static HyperLogLog getRealtimeUsers() {
		long limit = System.currentTimeMillis() - WINDOW;
		// log2m 10 gives 1024 registers.
		HyperLogLog hll = new HyperLogLog(LOG2M);
		LongEnumer en = users.keys();
		while (en.hasMoreElements()) {
			long id = en.nextLong();
			long[] seen = users.get(id);
			if (seen == null)
				continue;
			// Example: at now 1000000 the limit is 700000; a client last seen at 699999 is
			// dropped.
			if (seen[0] < limit) {
				users.remove(id);
			} else {
				hll.offer(id);
			}
		}
		return hll;
	}
}
