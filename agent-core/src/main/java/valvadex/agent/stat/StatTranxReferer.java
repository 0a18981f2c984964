/*
 * Keeps one shared table of time counts, created on first use. getService asks StatTranxDomain to
 * look up or add an entry, within the configured referer cap. send hands the table to
 * StatTranxDomain as referer packs, and clear empties it.
 */
package valvadex.agent.stat;

import valvadex.agent.conf.ConfStat;
import valvadex.lang.pack.TimeCount;
import valvadex.util.LongKeyLinkedMap;

/**
 * Time counts per (referer hash, service) for the current five-minute period; see StatTranxDomain.
 */
public class StatTranxReferer {
	private static StatTranxReferer instance;

	/**
	 * Synchronized, so two first callers racing still end up with one instance.
	 */
	public static synchronized StatTranxReferer getInstance() {
		if (instance == null) {
			instance = new StatTranxReferer();
		}
		return instance;
	}

	private LongKeyLinkedMap<TimeCount> table = new LongKeyLinkedMap<TimeCount>();

	public TimeCount getService(int referer, int serviceHash) {
		return StatTranxDomain.getService(table, ConfStat.stat_referer_max_count, referer, serviceHash);
	}

	protected void send(long now) {
		StatTranxDomain.send(table, StatTranxDomain.PACK_REFERER, now);
	}

	protected void clear() {
		table.clear();
	}
}
