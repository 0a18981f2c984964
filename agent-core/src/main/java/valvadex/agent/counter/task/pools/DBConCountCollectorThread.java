package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.trace.ConPool;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.util.ThreadUtil;

/**
 * Every 5 s, sums the active and idle connections of all live database pools that
 * ConnectionPoolASM registered in ConPool (under the keys of this package, "HikariPool" and the
 * custom_pool_classes keys). ResDBCount copies the sums into the counter pack.
 */
public class DBConCountCollectorThread extends Thread {
	private static DBConCountCollectorThread instance;

	/**
	 * Synchronized so only one thread is ever started; daemon so it does not keep the JVM alive.
	 */
	public static final synchronized DBConCountCollectorThread getInstance() {
		if (instance == null) {
			instance = new DBConCountCollectorThread();
			instance.setDaemon(true);
			ThreadNameUtil.valvadex(instance);
			instance.start();
		}
		return instance;
	}

	private static final long INTERVAL = 5000;
	private static final String HIKARI = "HikariPool";

	/**
	 * Getter pairs {active, idle} tried in turn on pools without a reader of their own.
	 */
	private static final String[][] COMMON = { { "getActiveConnections", "getIdleConnections" },
			{ "getNumActive", "getNumIdle" }, { "getActive", "getIdle" }, { "getActiveCount", "getIdleCount" } };

	/**
	 * Volatile so other threads see the latest sums; the two are written separately, so a reader
	 * can see active and idle from different rounds.
	 */
	public volatile int db_num_idle;
	public volatile int db_num_active;

	private DBConCountCollectorThread() {
	}

	public void run() {
		while (true) {
			// While disabled the thread keeps sleeping and the last sums stay as they were.
			if (ConfPool.counter_pool_enabled) {
				try {
					collect();
				} catch (Throwable t) {
					Logger.println("A136", 300000, t);
				}
			}
			ThreadUtil.sleep(INTERVAL);
		}
	}

	void collect() {
		int active = 0;
		int idle = 0;
		for (String key : keys()) {
			Enumeration<WeakReference<Object>> en = ConPool.getObjectEnum(key);
			while (en.hasMoreElements()) {
				// Pools are held weakly; collected ones are skipped.
				Object pool = en.nextElement().get();
				if (pool == null)
					continue;
				// A failing pool is logged and left out; the others still count.
				try {
					int[] n = read(key, pool);
					active += n[0];
					idle += n[1];
				} catch (Throwable t) {
					Logger.println("A137", 300000, "pool " + key + " " + pool.getClass().getName() + ": " + t);
				}
			}
		}
		// The sums are published only after every pool is read, so readers never see a partial
		// total.
		db_num_active = active;
		db_num_idle = idle;
	}

	/**
	 * The database pool keys; the Jedis pools are not database connections.
	 */
	private static Set<String> keys() {
		// A set, so a custom key equal to a built-in one is read only once.
		Set<String> keys = new LinkedHashSet<String>();
		keys.add(HIKARI);
		keys.add(BasicDataSourcePool.className);
		keys.add(TomcatConnPool.className);
		keys.add(WebLogicConnPool.className);
		keys.add(JeusConnPool.className);
		keys.add(JBossConnPool.className);
		keys.add(HybrisDataSourcePool.className);
		keys.add(C3P0DataSourcePool.className);
		keys.add(DruidConnPool.className);
		keys.add(MyDataSource.className);
		keys.addAll(HookingSet.getClassAndKey(ConfHook.custom_pool_classes).values());
		// Removed last so the Jedis key is dropped even when custom_pool_classes lists it.
		keys.remove(RedisJedisPool.className);
		return keys;
	}

	/**
	 * {active, idle} of one pool: by the reader of its key, else (or when that reader's getters
	 * are missing) by the common getter names.
	 */
	static int[] read(String key, Object pool) throws Exception {
		// Only NoSuchMethodException from a specific reader falls through to the common pairs;
		// other exceptions propagate.
		try {
			if (BasicDataSourcePool.className.equals(key))
				return BasicDataSourcePool.read(pool);
			if (TomcatConnPool.className.equals(key))
				return TomcatConnPool.read(pool);
			if (WebLogicConnPool.className.equals(key))
				return WebLogicConnPool.read(pool);
			if (JeusConnPool.className.equals(key))
				return JeusConnPool.read(pool);
			if (JBossConnPool.className.equals(key))
				return JBossConnPool.read(pool);
			if (HybrisDataSourcePool.className.equals(key))
				return HybrisDataSourcePool.read(pool);
			if (C3P0DataSourcePool.className.equals(key))
				return C3P0DataSourcePool.read(pool);
			if (DruidConnPool.className.equals(key))
				return DruidConnPool.read(pool);
		} catch (NoSuchMethodException e) {
		}
		Exception last = null;
		// The pairs are tried in order and the first where both getters exist wins; if none does,
		// the last NoSuchMethodException is thrown.
		for (int i = 0; i < COMMON.length; i++) {
			try {
				return new int[] { PoolObjectReflect.getInt(pool, COMMON[i][0]), PoolObjectReflect.getInt(pool, COMMON[i][1]) };
			} catch (NoSuchMethodException e) {
				last = e;
			}
		}
		throw last;
	}
}
