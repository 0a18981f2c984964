package valvadex.agent.counter.task.pools;

/**
 * Key of the IronJacamar pool statistics
 * (org.jboss.jca.core.connectionmanager.pool.PoolStatisticsImpl): of the created (active)
 * connections, those in use are the active ones here and the rest are idle.
 */
public class JBossConnPool {
	public static final String className = "JBossPoolStatistics";

	/**
	 * {active, idle}
	 */
	static int[] read(Object stats) throws Exception {
		int inUse = PoolObjectReflect.getInt(stats, "getInUseCount");
		// Idle is created minus in use, floored at 0: 10 active and 3 in use give {3, 7}.
		return new int[] { inUse, Math.max(0, PoolObjectReflect.getInt(stats, "getActiveCount") - inUse) };
	}
}
