/*
 * Keeps per-pair TimeCount tables keyed by one long: the first int of the pair in the high half
 * and the service hash in the low half. The static getService and send are shared with
 * StatTranxLogin and StatMethod, each passing its own table, cap and pack id. send turns a table
 * into the columns of a StatGeneralPack and clears it.
 */
package valvadex.agent.stat;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TimeCount;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.ListValue;
import valvadex.util.LongEnumer;
import valvadex.util.LongKeyLinkedMap;

/**
 * Time counts per (request host, service) for the current five-minute period, sent as a
 * StatGeneralPack whose data holds the columns key, service, count, error and time. The login and
 * referer statistics share the table handling below.
 */
public class StatTranxDomain {
	private static StatTranxDomain instance;

	public static synchronized StatTranxDomain getInstance() {
		if (instance == null) {
			instance = new StatTranxDomain();
		}
		return instance;
	}

	/**
	 * These ids go into StatGeneralPack.id to tell apart the tables sent through the same pack
	 * type. StatMethod uses 5.
	 */
	static final int PACK_DOMAIN = 1;
	static final int PACK_LOGIN = 2;
	static final int PACK_REFERER = 3;
	static final int PACK_MTCALLER = 4;

	private LongKeyLinkedMap<TimeCount> table = new LongKeyLinkedMap<TimeCount>();

	public TimeCount getService(int domain, int serviceHash) {
		return getService(table, ConfStat.stat_domain_max_count, domain, serviceHash);
	}

	protected void send(long now) {
		send(table, PACK_DOMAIN, now);
	}

	protected void clear() {
		table.clear();
	}

	/**
	 * Null when the table is full and the pair is new.
	 */
	static TimeCount getService(LongKeyLinkedMap<TimeCount> table, int max, int key, int serviceHash) {
		// The mask stops a negative service hash from sign-extending over the high half. For
		// example, key 1 with serviceHash -1 gives 0x00000001FFFFFFFF.
		long k = ((long) key << 32) | (serviceHash & 0xffffffffL);
		synchronized (table) {
			TimeCount tc = table.get(k);
			if (tc == null) {
				// The cap is tested only when a new pair arrives. Existing pairs are still
				// returned when the table is full.
				if (table.size() >= max)
					return null;
				tc = new TimeCount();
				table.put(k, tc);
			}
			return tc;
		}
	}

	static void send(LongKeyLinkedMap<TimeCount> table, int id, long now) {
		StatGeneralPack p = new StatGeneralPack();
		ListValue keys = p.data.newList("key");
		ListValue services = p.data.newList("service");
		ListValue counts = p.data.newList("count");
		ListValue errors = p.data.newList("error");
		ListValue times = p.data.newList("time");
		synchronized (table) {
			// An empty table returns here, inside the lock, so nothing is sent and the new pack is
			// discarded.
			if (table.size() == 0)
				return;
			LongEnumer en = table.keys();
			while (en.hasMoreElements()) {
				long k = en.nextLong();
				TimeCount tc = table.get(k);
				if (tc == null)
					continue;
				// Unpacks the key: the unsigned shift recovers the high int, and the int cast on
				// the next line recovers the service hash.
				keys.add(new DecimalValue((int) (k >>> 32)));
				services.add(new DecimalValue((int) k));
				counts.add(new DecimalValue(tc.count));
				errors.add(new DecimalValue(tc.error));
				times.add(new DecimalValue(tc.time));
			}
			// The table is cleared inside the lock, so an entry created after this belongs to the
			// next period.
			table.clear();
		}
		try {
			p.id = id;
			p.time = now;
			DataPackSender.send(p);
		} catch (Exception e) {
			Logger.println("A211", 10, e.toString());
		}
	}
}
