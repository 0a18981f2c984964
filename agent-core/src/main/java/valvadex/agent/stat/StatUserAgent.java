/*
 * Counts user-agent ids in a bounded linked map and ships them as one StatUserAgentPack per
 * window; incUserAgent fills the table, and send or clear empty it from the timing thread.
 */
package valvadex.agent.stat;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.StatUserAgentPack;
import valvadex.util.IntIntLinkedMap;

public class StatUserAgent {
	private static StatUserAgent instance;

	public static synchronized StatUserAgent getInstance() {
		if (instance == null) {
			instance = new StatUserAgent();
		}
		return instance;
	}
	private final int TABLE_MAX_SIZE = 500;
	private final IntIntLinkedMap table = new IntIntLinkedMap(TABLE_MAX_SIZE + 1, 1.0f).setMax(TABLE_MAX_SIZE);

	public StatUserAgent() {
		// Replaces the built-in cap of 500 with the configured count, and the observer reapplies
		// it whenever configuration reloads.
		table.setMax(ConfStat.stat_useragent_max_count);
		ConfObserver.add("StatUserAgent", new Runnable() {
			public void run() {
				table.setMax(ConfStat.stat_useragent_max_count);
			}
		});
	}
	
	public void incUserAgent(int userAgent) {
		// Zero is treated as no user agent and is never counted.
		if (userAgent == 0) {
			return;
		}
		table.addNoOver(userAgent, 1);
	}

	public int userAgentMaxSize = 0;
	Configure conf = Configure.getInstance();

	protected void send(long now) {
		if (table.size() == 0) {
			return;
		}

		try {

			// Records the largest table size seen across sends, taken before the table is cleared.
			if (userAgentMaxSize < table.size())
				userAgentMaxSize = table.size();

			StatUserAgentPack p = new StatUserAgentPack();
			IntIntLinkedMap.IntIntLinkedEntry e;
			Enumeration<IntIntLinkedMap.IntIntLinkedEntry> en = table.entries();
			while (en.hasMoreElements()) {
				e = en.nextElement();
				p.userAgents.put(e.getKey(), e.getValue());
			}
			p.time = now;
			// Cleared only after copying, so the pack holds this window's counts and the next
			// window starts from empty.
			table.clear();
			DataPackSender.send(p);
		} catch (Exception e) {
			Logger.println("A200", 10, e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}
}
