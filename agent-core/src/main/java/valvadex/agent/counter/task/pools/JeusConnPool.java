package valvadex.agent.counter.task.pools;

/**
 * Key of the JEUS server pool (jeus.jdbc.connectionpool.ConnectionPoolImpl).
 */
public class JeusConnPool {
	public static final String className = "JeusConnectionPool";

	/**
	 * {active, idle}
	 */
	static int[] read(Object pool) throws Exception {
		// If either getter is missing, the common getter pairs are tried instead.
		return new int[] { PoolObjectReflect.getInt(pool, "getActiveConnectionCount"),
				PoolObjectReflect.getInt(pool, "getIdleConnectionCount") };
	}
}
