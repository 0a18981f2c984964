/*
 * Keeps one TransactionRec per service hash. getService creates the record on first use and hands
 * it to callers, who fill it in. send copies out all records and clears the table under the table
 * lock, then ships them as a StatTransactionPack.
 */
package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatTransactionPack;
import valvadex.lang.pack.TransactionRec;
import valvadex.util.IntKeyLinkedMap;

/**
 * Per-service transaction statistics of the current five-minute period. A full table
 * (stat_tx_max_count) takes no new service until the next period.
 */
public class StatTranx {
	private static StatTranx instance;

	public static synchronized StatTranx getInstance() {
		if (instance == null) {
			instance = new StatTranx();
		}
		return instance;
	}

	private IntKeyLinkedMap<TransactionRec> table = new IntKeyLinkedMap<TransactionRec>();

	/**
	 * Returns the same record to every caller for this service during a period. The caller updates
	 * it directly.
	 */
	public TransactionRec getService(int serviceHash) {
		synchronized (table) {
			TransactionRec rec = table.get(serviceHash);
			if (rec == null) {
				// Returns null only for a service not yet in the table once stat_tx_max_count is
				// reached. Callers must handle null.
				if (table.size() >= ConfStat.stat_tx_max_count)
					return null;
				rec = new TransactionRec();
				rec.hash = serviceHash;
				table.put(serviceHash, rec);
			}
			return rec;
		}
	}

	/**
	 * Sends the period's records and starts a new period.
	 */
	protected void send(long now) {
		List<TransactionRec> list = new ArrayList<TransactionRec>();
		synchronized (table) {
			Enumeration<TransactionRec> en = table.values();
			while (en.hasMoreElements())
				list.add(en.nextElement());
			// Records handed out earlier by getService may still be changed by their callers after
			// they leave the table.
			table.clear();
		}
		if (list.size() == 0)
			return;
		try {
			StatTransactionPack p = new StatTransactionPack().setRecords(list);
			p.time = now;
			DataPackSender.send(p);
		} catch (Exception e) {
			Logger.println("A210", 10, e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}

	protected int size() {
		return table.size();
	}
}
