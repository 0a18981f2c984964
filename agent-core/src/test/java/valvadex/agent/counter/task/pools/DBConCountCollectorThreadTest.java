/*
 * Checks that DBConCountCollectorThread adds up the active and idle counts of the pools registered
 * in ConPool. It reads each pool through the accessor names of its kind. The stub classes return
 * fixed numbers, and one stub is registered under the Redis pool's name, which must not be
 * counted. Broken throws from its accessor, so its pool must add nothing while the collection
 * still completes.
 */
package valvadex.agent.counter.task.pools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import valvadex.agent.trace.ConPool;

public class DBConCountCollectorThreadTest {
	public static class Dbcp {
		public int getNumActive() {
			return 3;
		}

		public int getNumIdle() {
			return 4;
		}
	}

	public static class Hikari {
		public int getActiveConnections() {
			return 1;
		}

		public int getIdleConnections() {
			return 9;
		}
	}

	public static class Druid {
		public int getActiveCount() {
			return 2;
		}

		/**
		 * Druid's idle count is a long, unlike the other stubs, and is still added into
		 * db_num_idle.
		 */
		public long getPoolingCount() {
			return 5;
		}
	}

	/**
	 * Broken is registered under the Tomcat pool name, and its accessor throws instead of
	 * returning a count.
	 */
	static class Broken {
		int getNumActive() {
			throw new IllegalStateException("closed");
		}
	}

	@Test
	public void sumsEveryLiveDatabasePoolButNotRedis() {
		Object[] keep = { new Dbcp(), new Dbcp(), new Hikari(), new Druid(), new Dbcp(), new Broken() };
		ConPool.regist(BasicDataSourcePool.className, keep[0]);
		ConPool.regist(BasicDataSourcePool.className, keep[1]);
		ConPool.regist("HikariPool", keep[2]);
		ConPool.regist(DruidConnPool.className, keep[3]);
		ConPool.regist(RedisJedisPool.className, keep[4]);
		ConPool.regist(TomcatConnPool.className, keep[5]);

		DBConCountCollectorThread c = DBConCountCollectorThread.getInstance();
		c.collect();
		// Active is 3 + 3 from the two DBCP stubs, 1 from Hikari and 2 from Druid, which makes 9.
		// Idle is 4 + 4 + 9 + 5 = 22. The Redis-registered Dbcp stub and Broken add nothing.
		assertEquals(3 + 3 + 1 + 2, c.db_num_active);
		assertEquals(4 + 4 + 9 + 5, c.db_num_idle);
	}
}
