package valvadex.agent.counter.task.pools;

/**
 * Key of the SAP Commerce (hybris) data source (de.hybris.platform.jdbcwrapper.DataSourceImpl): of
 * its physically open connections, those in use are the active ones.
 */
public class HybrisDataSourcePool {
	public static final String className = "HybrisDataSource";

	/**
	 * {active, idle}
	 */
	static int[] read(Object pool) throws Exception {
		int inUse = PoolObjectReflect.getInt(pool, "getNumInUse");
		// Clamped at 0 since the two counts are read separately: 5 in use and 4 open give idle 0.
		return new int[] { inUse, Math.max(0, PoolObjectReflect.getInt(pool, "getNumPhysicalOpen") - inUse) };
	}
}
