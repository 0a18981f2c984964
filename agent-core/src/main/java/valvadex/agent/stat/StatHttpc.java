/*
 * Adds up the count, errors, total time and maximum time of outgoing calls in one record per key,
 * under the table's own lock. send moves the records out and clears the table in one locked step,
 * then ships them as a single StatHttpcPack outside the lock. Any call made after that step starts
 * the next period.
 */
package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatHttpcPack;
import valvadex.lang.pack.StatHttpcPack.HttpcRec;
import valvadex.util.LinkedMap;

/**
 * Outgoing-call statistics per (service, url, host, port) for the current five-minute period; a
 * full table (stat_httpc_max_count) takes no new key until the next period.
 */
public class StatHttpc {
	private static StatHttpc instance;

	/**
	 * A lazy singleton. The synchronized method makes sure only one instance is ever created.
	 */
	public static synchronized StatHttpc getInstance() {
		if (instance == null) {
			instance = new StatHttpc();
		}
		return instance;
	}

	private static class Key {
		final int service, url, host, port;

		Key(int service, int url, int host, int port) {
			this.service = service;
			this.url = url;
			this.host = host;
			this.port = port;
		}

		@Override
		public int hashCode() {
			// Combines the four ints in the same field order that equals compares.
			return ((service * 31 + url) * 31 + host) * 31 + port;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Key))
				return false;
			Key o = (Key) obj;
			return service == o.service && url == o.url && host == o.host && port == o.port;
		}
	}

	/**
	 * Guarded by its own monitor in addHttpcTime and send.
	 */
	private LinkedMap<Key, HttpcRec> table = new LinkedMap<Key, HttpcRec>();

	public void addHttpcTime(int serviceHash, int url, int host, int port, int elapsed, boolean error) {
		Key key = new Key(serviceHash, url, host, port);
		synchronized (table) {
			HttpcRec r = table.get(key);
			if (r == null) {
				// The cap is checked only for new keys, so keys already in the table keep counting
				// when it is full.
				if (table.size() >= ConfStat.stat_httpc_max_count)
					return;
				r = new HttpcRec();
				r.service = serviceHash;
				r.url = url;
				r.host = host;
				r.port = port;
				table.put(key, r);
			}
			r.count++;
			if (error)
				r.error++;
			r.time_sum += elapsed;
			// time_max holds the longest single call seen for the key in this period.
			if (elapsed > r.time_max)
				r.time_max = elapsed;
		}
	}

	protected void send(long now) {
		List<HttpcRec> list = new ArrayList<HttpcRec>();
		synchronized (table) {
			Enumeration<LinkedMap.LinkedEntry<Key, HttpcRec>> en = table.entries();
			while (en.hasMoreElements())
				list.add(en.nextElement().getValue());
			// The table is cleared inside the same lock as the copy, so no record is lost between
			// the copy and the clear.
			table.clear();
		}
		if (list.size() == 0)
			return;
		try {
			StatHttpcPack p = new StatHttpcPack().setRecords(list);
			p.time = now;
			DataPackSender.send(p);
		} catch (Exception e) {
			// The table was already cleared, so records whose send fails are dropped, not retried.
			Logger.println("A214", 10, e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}

	protected int size() {
		return table.size();
	}
}
