/*
 * Reports JVM memory through two pack kinds: one java_memory_pool pack per memory pool, then one
 * java_memory pack for heap and non-heap usage. Each pack's time is truncated to whole seconds.
 */
package valvadex.perfx.java;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.DecimalValue;
import valvadex.perfx.jmx.IAction;
import valvadex.util.DateUtil;

public class PerfXMemAction extends IAction {
	@Override
	public void process() {
		// Pools are read first, and any exception ends process, so a failure there also skips the
		// heap and non-heap pack.
		try {
			memPool();
			memory();
		} catch (Exception e) {
		}
	}

	private void memory() {
		MemoryMXBean mbs = ManagementFactory.getMemoryMXBean();
		TagCountPack p = new TagCountPack();
		p.time = DateUtil.currentTime() / 1000 * 1000;
		p.category = "java_memory";
		PerfXJava.setTagAgentInfo(p);
		// Put as a plain int, unlike the DecimalValue fields below.
		p.put("objectPendingFinalizationCount", mbs.getObjectPendingFinalizationCount());

		MemoryUsage usage = mbs.getHeapMemoryUsage();
		p.put("heap_committed", new DecimalValue(usage.getCommitted()));
		p.put("heap_init", new DecimalValue(usage.getInit()));
		// The JDK reports -1 here when no maximum is defined.
		p.put("heap_max", new DecimalValue(usage.getMax()));
		p.put("heap_used", new DecimalValue(usage.getUsed()));
		usage = mbs.getNonHeapMemoryUsage();
		p.put("nonheap_committed", new DecimalValue(usage.getCommitted()));
		p.put("nonheap_init", new DecimalValue(usage.getInit()));
		p.put("nonheap_max", new DecimalValue(usage.getMax()));
		p.put("nonheap_used", new DecimalValue(usage.getUsed()));
		DataPackSender.send(p);

	}

	private void memPool() {
		List<MemoryPoolMXBean> mbs = ManagementFactory.getMemoryPoolMXBeans();
		for (MemoryPoolMXBean mb : mbs) {
			TagCountPack p = new TagCountPack();
			p.time = DateUtil.currentTime() / 1000 * 1000;
			p.category = "java_memory_pool";
			PerfXJava.setTagAgentInfo(p);
			// The JDK returns null usage for a pool that is no longer valid, so the next reads
			// throw and stop the rest of the run.
			MemoryUsage usage = mb.getUsage();
			p.putTag("name", mb.getName());
			p.put("committed", new DecimalValue(usage.getCommitted()));
			p.put("init", new DecimalValue(usage.getInit()));
			p.put("max", new DecimalValue(usage.getMax()));
			p.put("used", new DecimalValue(usage.getUsed()));
			DataPackSender.send(p, false);
		}
	}
}
