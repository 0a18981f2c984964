package valvadex.agent.counter.task.pools;

/**
 * Key of the Tomcat JDBC pool (org.apache.tomcat.jdbc.pool.ConnectionPool).
 */
public class TomcatConnPool {
	public static final String className = "TomcatConnectionPool";

	/**
	 * {active, idle}
	 */
	static int[] read(Object pool) throws Exception {
		// Two separate reflective calls, so active and idle may come from different moments.
		return new int[] { PoolObjectReflect.getInt(pool, "getActive"), PoolObjectReflect.getInt(pool, "getIdle") };
	}
}
