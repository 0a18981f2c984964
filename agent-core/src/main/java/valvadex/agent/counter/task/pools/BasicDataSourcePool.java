package valvadex.agent.counter.task.pools;

/**
 * Key of the commons-dbcp / dbcp2 BasicDataSource pools (and Tomcat's repackaged copies).
 */
public class BasicDataSourcePool {
	public static final String className = "BasicDataSource";

	/**
	 * {active, idle}
	 */
	static int[] read(Object pool) throws Exception {
		// A missing getter throws NoSuchMethodException, and the collector then tries the common
		// getter pairs.
		return new int[] { PoolObjectReflect.getInt(pool, "getNumActive"), PoolObjectReflect.getInt(pool, "getNumIdle") };
	}
}
