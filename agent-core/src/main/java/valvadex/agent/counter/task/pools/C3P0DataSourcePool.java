package valvadex.agent.counter.task.pools;

/**
 * Key of the c3p0 pool (com.mchange.v2.c3p0.ComboPooledDataSource), read for its default user.
 */
public class C3P0DataSourcePool {
	public static final String className = "C3P0DataSource";

	/**
	 * {active, idle}
	 */
	static int[] read(Object pool) throws Exception {
		// Busy connections are reported as active; both counts cover the default user alone.
		return new int[] { PoolObjectReflect.getInt(pool, "getNumBusyConnectionsDefaultUser"),
				PoolObjectReflect.getInt(pool, "getNumIdleConnectionsDefaultUser") };
	}
}
