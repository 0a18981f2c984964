package valvadex.agent.counter.task.pools;

/**
 * Key of the Druid pool (com.alibaba.druid.pool.DruidDataSource), whose pooled connections are the
 * idle ones.
 */
public class DruidConnPool {
	public static final String className = "DruidDataSource";

	/**
	 * {active, idle}
	 */
	static int[] read(Object pool) throws Exception {
		// A missing getter makes the collector fall back to the common getter pairs.
		return new int[] { PoolObjectReflect.getInt(pool, "getActiveCount"),
				PoolObjectReflect.getInt(pool, "getPoolingCount") };
	}
}
