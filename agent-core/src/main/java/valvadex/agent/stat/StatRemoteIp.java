/*
 * Counts requests per IPv4 address held as an int in an IntIntLinkedMap whose size limit is set at
 * construction. send copies the counts into one StatRemoteIpPack and clears the table in one
 * locked step, then sends the pack.
 */
package valvadex.agent.stat;

import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatRemoteIpPack;
import valvadex.util.IntIntLinkedMap;

/**
 * Requests per client IPv4 address for the current five-minute period; once the table is full,
 * new addresses are not counted.
 */
public class StatRemoteIp {
	private static StatRemoteIp instance;

	public static synchronized StatRemoteIp getInstance() {
		if (instance == null) {
			instance = new StatRemoteIp();
		}
		return instance;
	}

	private final int TABLE_MAX_SIZE = 5000;
	/**
	 * The initial capacity is one above the limit with a load factor of 1.0, set alongside setMax.
	 */
	private final IntIntLinkedMap table = new IntIntLinkedMap(TABLE_MAX_SIZE + 1, 1.0f).setMax(TABLE_MAX_SIZE);

	public void incRemoteIp(int ip) {
		// Address 0 is not counted.
		if (ip == 0)
			return;
		table.addNoOver(ip, 1);
	}

	protected void send(long now) {
		// An empty table sends no pack.
		if (table.size() == 0)
			return;
		try {
			StatRemoteIpPack p = new StatRemoteIpPack();
			synchronized (table) {
				Enumeration<IntIntLinkedMap.IntIntLinkedEntry> en = table.entries();
				while (en.hasMoreElements()) {
					IntIntLinkedMap.IntIntLinkedEntry e = en.nextElement();
					// The counts are copied into the pack's map and the table is cleared under the
					// same lock, so each count goes into exactly one period.
					p.remoteIps.put(e.getKey(), e.getValue());
				}
				table.clear();
			}
			p.time = now;
			DataPackSender.send(p);
		} catch (Exception e) {
			Logger.println("A213", 10, e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}
}
