package valvadex.agent.stat;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.TimeCount;
import valvadex.util.LongKeyLinkedMap;

/**
 * Calls of the methods chosen by ConfMethodStat per (method, service) for the current five-minute
 * period, inside transactions or not (service 0); sent like the domain statistics, as a
 * StatGeneralPack whose key column holds the method hashes.
 */
public class StatMethod {
	private static StatMethod instance;

	public static synchronized StatMethod getInstance() {
		if (instance == null) {
			instance = new StatMethod();
		}
		return instance;
	}

	static final int PACK_METHOD = 5;
	private static final int MAX_COUNT = 5000;

	private LongKeyLinkedMap<TimeCount> table = new LongKeyLinkedMap<TimeCount>();

	private static class Stat {
		int hash;
		int service;
		long start;
	}

	/**
	 * Called at the entry of a hooked method; the result goes to end.
	 */
	public static Object start(int hash) {
		// The service is taken at entry, so the call counts under the service active when it
		// began.
		Stat s = new Stat();
		s.hash = hash;
		TraceContext ctx = TraceContextManager.getLocalContext();
		s.service = ctx == null ? 0 : ctx.service_hash;
		s.start = System.nanoTime();
		return s;
	}

	/**
	 * A null stat is ignored. A non-null thr counts the call as an error.
	 */
	public static void end(Object stat, Throwable thr) {
		if (stat == null)
			return;
		Stat s = (Stat) stat;
		// Nanoseconds are truncated to milliseconds, so a 1.9 ms call adds 1.
		long elapsed = (System.nanoTime() - s.start) / 1000000L;
		StatMethod m = getInstance();
		// The limit is the fixed 5000, not a configuration value. The result is null only when the
		// table is full and the pair is new.
		TimeCount tc = StatTranxDomain.getService(m.table, MAX_COUNT, s.hash, s.service);
		if (tc == null)
			return;
		// getService locks only the table, so updates to one TimeCount are serialized on the
		// record itself.
		synchronized (tc) {
			tc.count++;
			tc.time += elapsed;
			if (thr != null)
				tc.error++;
		}
	}

	protected void send(long now) {
		StatTranxDomain.send(table, PACK_METHOD, now);
	}

	protected void clear() {
		table.clear();
	}
}
