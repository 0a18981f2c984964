package valvadex.agent.counter.task.pools;

/**
 * Key of the sample pool class bmt.ds.MyDataSource, read with the common getter names like the
 * custom pools.
 */
public class MyDataSource {
	/**
	 * Having no read method, this key always goes through the COMMON getter pairs.
	 */
	public static final String className = "MyDataSource";
}
