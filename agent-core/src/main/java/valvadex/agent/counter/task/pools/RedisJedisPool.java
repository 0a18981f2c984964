package valvadex.agent.counter.task.pools;

/**
 * Key of the Jedis pools (redis.clients.jedis.JedisPool). Not database connections: they are read
 * by valvadex.perfx.jedis.Proxy under the same key.
 */
public class RedisJedisPool {
	/**
	 * Must match the key the Proxy reads under; renaming it breaks that lookup.
	 */
	public static final String className = "redis_jedis_pool";
}
