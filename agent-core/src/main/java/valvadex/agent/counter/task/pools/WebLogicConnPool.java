package valvadex.agent.counter.task.pools;

/**
 * Key of the WebLogic server pool (weblogic.jdbc.common.internal.ConnectionPool), a resource pool
 * whose reserved connections are the active ones.
 */
public class WebLogicConnPool {
	public static final String className = "WebLogicConnectionPool";

	/**
	 * {active, idle}
	 */
	static int[] read(Object pool) throws Exception {
		// Reserved maps to active and available to idle, in the same {active, idle} order as the
		// Tomcat reader.
		return new int[] { PoolObjectReflect.getInt(pool, "getNumReserved"),
				PoolObjectReflect.getInt(pool, "getNumAvailable") };
	}
}
