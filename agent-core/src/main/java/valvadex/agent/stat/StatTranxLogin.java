/*
 * Counts calls per (login name hash, service) using the shared table logic and pack format of
 * StatTranxDomain. It uses its own table, the stat_login_max_count cap, and pack id PACK_LOGIN.
 */
package valvadex.agent.stat;

import valvadex.agent.conf.ConfStat;
import valvadex.lang.pack.TimeCount;
import valvadex.util.LongKeyLinkedMap;

/**
 * Time counts per (login name hash, service) for the current five-minute period; see StatTranxDomain.
 */
public class StatTranxLogin {
	private static StatTranxLogin instance;

	public static synchronized StatTranxLogin getInstance() {
		if (instance == null) {
			instance = new StatTranxLogin();
		}
		return instance;
	}

	private LongKeyLinkedMap<TimeCount> table = new LongKeyLinkedMap<TimeCount>();

	public TimeCount getService(int login, int serviceHash) {
		// The login hash becomes the high 32 bits of the long key and the key column of the sent
		// pack.
		return StatTranxDomain.getService(table, ConfStat.stat_login_max_count, login, serviceHash);
	}

	protected void send(long now) {
		StatTranxDomain.send(table, StatTranxDomain.PACK_LOGIN, now);
	}

	protected void clear() {
		table.clear();
	}
}
