/*
 * Reads the live Jedis pool objects registered under one ConPool key by reflection and folds their
 * counters into one Result.
 */
package valvadex.perfx.jedis;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.counter.task.pools.PoolObjectReflect;
import valvadex.agent.trace.ConPool;

public class Proxy {
	public static class Result {
		public int numActive;
		public int numIdle;
		public int poolCount;
		public long maxBorrowWaitTimeMillis;
		public int numWaiters;
	}

	static String className = "redis_jedis_pool";

	/**
	 * With several pools, the counts are summed and maxBorrowWaitTimeMillis is the largest.
	 */
	public static Result readCount() {
		Result r = new Result();
		try {
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
			while (poolEnum.hasMoreElements()) {
				// Cleared weak references are skipped and are not counted in poolCount.
				Object pool = poolEnum.nextElement().get();
				if (pool == null)
					continue;

				r.numActive += PoolObjectReflect.getInt(pool, "getNumActive");
				r.numIdle += PoolObjectReflect.getInt(pool, "getNumIdle");
				// Read in a separate try, so if these reads fail the pool still adds its active
				// and idle counts. For example, waits of 40 and 120 give 120, and active counts of
				// 3 and 5 give 8.
				try {
					r.numWaiters += PoolObjectReflect.getInt(pool, "getNumWaiters");
					r.maxBorrowWaitTimeMillis = Math.max(r.maxBorrowWaitTimeMillis, PoolObjectReflect.getLong(pool, "getMaxBorrowWaitTimeMillis"));
				} catch (Exception e) {

				}
				r.poolCount++;
			}

		} catch (Throwable e) {
			// Any outer failure is logged, and the sums gathered so far are returned.
			Logger.println("jedis.Proxy", 300000, e.toString());
		}

		return r;
	}

}
