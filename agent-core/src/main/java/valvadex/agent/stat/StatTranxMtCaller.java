/*
 * Counts calls per KEY, one TimeCount per key, in a LinkedMap whose size is capped by
 * ConfMTrace.stat_mtrace_max_count. getService creates a count on first use under the table lock.
 * send moves all entries out and clears the table in one locked step, then builds the
 * StatGeneralPack outside the lock and sends it with id PACK_MTCALLER.
 */
package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TimeCount;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.ListValue;
import valvadex.util.LinkedMap;

/**
 * Time counts per multi-trace caller (caller project, kind, spec and URL, and this service) for
 * the current five-minute period, capped at stat_mtrace_max_count. Sent as a StatGeneralPack with
 * the columns caller_pcode, caller_okind, caller_spec, caller_url, url, count, error and time.
 */
public class StatTranxMtCaller {
	private static StatTranxMtCaller instance;

	public static synchronized StatTranxMtCaller getInstance() {
		if (instance == null) {
			instance = new StatTranxMtCaller();
		}
		return instance;
	}

	/**
	 * The fields are public and mutable. A KEY must not be changed after it is passed to
	 * getService, because its hash decides where the table stores it.
	 */
	public static class KEY {
		public long caller_pcode;
		public int caller_okind;
		public int caller_spec;
		public int caller_url;
		public int url;

		@Override
		public int hashCode() {
			// Folds the long into an int by XOR-ing its halves. For example, caller_pcode
			// 0x100000002 gives 1^2 = 3, and the other fields are then mixed in with 31.
			int h = (int) (caller_pcode ^ (caller_pcode >>> 32));
			h = h * 31 + caller_okind;
			h = h * 31 + caller_spec;
			h = h * 31 + caller_url;
			return h * 31 + url;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof KEY))
				return false;
			KEY o = (KEY) obj;
			return caller_pcode == o.caller_pcode && caller_okind == o.caller_okind && caller_spec == o.caller_spec
					&& caller_url == o.caller_url && url == o.url;
		}
	}

	private LinkedMap<KEY, TimeCount> table = new LinkedMap<KEY, TimeCount>();

	public TimeCount getService(KEY key) {
		synchronized (table) {
			TimeCount tc = table.get(key);
			if (tc == null) {
				// Returns null only for a new key once the cap is reached. Keys already in the
				// table keep being returned.
				if (table.size() >= ConfMTrace.stat_mtrace_max_count)
					return null;
				tc = new TimeCount();
				table.put(key, tc);
			}
			return tc;
		}
	}

	protected void send(long now) {
		List<LinkedMap.LinkedEntry<KEY, TimeCount>> list = new ArrayList<LinkedMap.LinkedEntry<KEY, TimeCount>>();
		synchronized (table) {
			Enumeration<LinkedMap.LinkedEntry<KEY, TimeCount>> en = table.entries();
			while (en.hasMoreElements())
				list.add(en.nextElement());
			// The entries are copied and the table cleared under the lock, so the pack can be
			// built without holding it.
			table.clear();
		}
		if (list.size() == 0)
			return;
		StatGeneralPack p = new StatGeneralPack();
		// The columns are parallel lists: row i of each column comes from the same entry, so
		// values must be added in the same order.
		ListValue pcode = p.data.newList("caller_pcode");
		ListValue okind = p.data.newList("caller_okind");
		ListValue spec = p.data.newList("caller_spec");
		ListValue curl = p.data.newList("caller_url");
		ListValue url = p.data.newList("url");
		ListValue count = p.data.newList("count");
		ListValue error = p.data.newList("error");
		ListValue time = p.data.newList("time");
		for (int i = 0; i < list.size(); i++) {
			KEY k = list.get(i).getKey();
			TimeCount tc = list.get(i).getValue();
			// caller_pcode is a long, and DecimalValue keeps it as one; the other key fields are
			// ints.
			pcode.add(new DecimalValue(k.caller_pcode));
			okind.add(new DecimalValue(k.caller_okind));
			spec.add(new DecimalValue(k.caller_spec));
			curl.add(new DecimalValue(k.caller_url));
			url.add(new DecimalValue(k.url));
			count.add(new DecimalValue(tc.count));
			error.add(new DecimalValue(tc.error));
			time.add(new DecimalValue(tc.time));
		}
		try {
			p.id = StatTranxDomain.PACK_MTCALLER;
			p.time = now;
			DataPackSender.send(p);
		} catch (Exception e) {
			// Any exception while sending is logged. The entries were already removed from the
			// table, so they are lost.
			Logger.println("A212", 10, e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}
}
