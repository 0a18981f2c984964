/*
 * Fills each pack with heap total, used, max, pending-finalization count and, when found, PermGen
 * or Metaspace usage. It raises a heap alert when usage stays at or above heap_event_percent for
 * heap_event_duration ms.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.trace.Alert;
import valvadex.lang.pack.CounterPack1;

public class ResProcHeap implements ICounterTask {
	MemoryPoolMXBean permGenBean;
	MemoryMXBean membean;
	public ResProcHeap() {
		try {
			membean = ManagementFactory.getMemoryMXBean();
			List<MemoryPoolMXBean> beans = ManagementFactory.getMemoryPoolMXBeans();
			for (MemoryPoolMXBean bean : beans) {
				String n = bean.getName().toUpperCase();
				// Matches the first pool whose upper-cased name contains "PERM GEN" or
				// "METASPACE"; return stops the search there.
				if (n.indexOf("PERM GEN")>=0 || n.indexOf("METASPACE")>=0) {
					this.permGenBean=bean;
					return;
				}
			}
		} catch (Throwable t) {
			Logger.println(this.getClass().getName(), t);
		}
	}
	Configure conf = Configure.getInstance();
	/**
	 * Start time of the current period above the threshold, or 0 when usage is below it. Being
	 * static, it is shared by all instances.
	 */
	static long last_over_start = 0;
	public void process(CounterPack1 p) {
		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();
		long used = total - free;
		long now = System.currentTimeMillis();
		p.heap_tot = total;
		p.heap_use = used;
		p.heap_max = Runtime.getRuntime().maxMemory();
		try {
			if (conf.heap_event_enabled) {
				if (total > 0) {
					// Usage is measured against the current total, not the max. For example, 800
					// used of 1000 total gives 80.
					float rate = used * 100f / total;
					if (rate >= conf.heap_event_percent) {
						if (last_over_start == 0) {
							last_over_start = now;
						}
					} else {
						last_over_start = 0;
					}
					if (last_over_start > 0 && now - last_over_start >= conf.heap_event_duration) {
						Alert.heapRate(rate);
						// Clearing after the alert means another alert needs a new full duration
						// above the threshold.
						last_over_start = 0;
					}
				}
			}
			p.heap_pending_finalization = membean.getObjectPendingFinalizationCount();
			if (this.permGenBean!=null) {
				MemoryUsage usage = this.permGenBean.getUsage();
				p.heap_perm = usage.getUsed();
			}
		} catch (Exception e) {
			Logger.red("[ResProcHeap] " + e);
		}
	}
}
