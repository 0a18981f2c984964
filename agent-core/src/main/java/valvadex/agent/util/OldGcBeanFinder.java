/*
 * Chooses one garbage collector bean to represent old-generation collection and caches it in a
 * static field, so every caller of getMXBean gets the same bean. find tries the known collector
 * names first, then memory-pool names, then the last bean listed, and finally NoGcBean, whose
 * counts are always zero.
 */
package valvadex.agent.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.ObjectName;

/**
 * Finds the old-generation collector once; never returns null.
 */
public class OldGcBeanFinder {
	/**
	 * Names are tried in array order, so when a JVM lists several of them, the earlier entry wins.
	 */
	private static final String[] OLD_GC_NAMES = { "MarkSweepCompact", "PS MarkSweep", "ConcurrentMarkSweep",
			"G1 Old Generation", "Shenandoah Cycles", "ZGC Major Cycles", "ZGC Cycles", "ZGC", "global" };

	private static GarbageCollectorMXBean bean;

	public static synchronized GarbageCollectorMXBean getMXBean() {
		if (bean == null) {
			bean = find();
		}
		return bean;
	}

	private static GarbageCollectorMXBean find() {
		List<GarbageCollectorMXBean> beans = ManagementFactory.getGarbageCollectorMXBeans();
		for (String name : OLD_GC_NAMES) {
			for (GarbageCollectorMXBean b : beans) {
				if (name.equals(b.getName()))
					return b;
			}
		}
		// Second pass: the first bean that has a pool whose name contains "Old" or "Tenured".
		for (GarbageCollectorMXBean b : beans) {
			String[] pools = b.getMemoryPoolNames();
			for (int i = 0; pools != null && i < pools.length; i++) {
				if (pools[i].indexOf("Old") >= 0 || pools[i].indexOf("Tenured") >= 0)
					return b;
			}
		}
		if (beans.size() > 0)
			return beans.get(beans.size() - 1);
		return new NoGcBean();
	}

	/**
	 * Reports zero collections and zero time with isValid false, so callers always get numbers
	 * without a null check.
	 */
	private static class NoGcBean implements GarbageCollectorMXBean {
		public long getCollectionCount() {
			return 0;
		}

		public long getCollectionTime() {
			return 0;
		}

		public String[] getMemoryPoolNames() {
			return new String[0];
		}

		public String getName() {
			return "none";
		}

		public boolean isValid() {
			return false;
		}

		public ObjectName getObjectName() {
			return null;
		}
	}
}
