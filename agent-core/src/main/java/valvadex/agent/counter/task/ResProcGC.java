/*
 * Reports garbage collection as deltas between calls: count and time summed over all collectors,
 * plus the old-generation count. The first call only records a baseline. Any Throwable sets err,
 * which skips every later call.
 */
package valvadex.agent.counter.task;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.util.OldGcBeanFinder;
import valvadex.lang.pack.CounterPack1;

public class ResProcGC implements ICounterTask {
	long lastTime = -1;
	long lastCount = -1;
	long lastOldGcCount = -1;
	boolean err;

	public void process(CounterPack1 p) {
		try {
			if (err)
				return;
			realprocess(p);
		} catch (Throwable t) {
			err = true;
			Logger.println(this.getClass().getName(), t);
		}
	}

	protected void realprocess(CounterPack1 p) {
		long gcTime = 0;
		long gcCount = 0;

		for (GarbageCollectorMXBean curGcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
			long curCount = curGcBean.getCollectionCount();
			long curTime = curGcBean.getCollectionTime();

			// Collectors whose count is undefined (negative) are left out of both sums.
			if (curCount < 0)
				continue;

			gcTime += curTime;
			gcCount += curCount;
		}
		
		long oldGcCount = OldGcBeanFinder.getMXBean().getCollectionCount();
		
		// No delta is reported until a baseline exists. For example, lastCount 10 and gcCount 14
		// give gc_count 4.
		if (lastCount >= 0) {
			p.gc_count = (int) (gcCount - lastCount);
			p.gc_time_sum = gcTime - lastTime;
			p.gc_oldgen_count = (int) (oldGcCount - lastOldGcCount);
		}
		lastCount = gcCount;
		lastTime = gcTime;
		lastOldGcCount = oldGcCount;
		
	}
}
