/*
 * Sends one java_gc tag pack per garbage collector bean, tagged with the collector name, agent
 * name, host and process id, and carrying the collection count and time.
 */
package valvadex.perfx.java;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.DecimalValue;
import valvadex.perfx.jmx.IAction;
import valvadex.util.DateUtil;
import valvadex.util.SysJMX;

public class PerfXGCAction  extends IAction{

	@Override
	public void process() {
		List<GarbageCollectorMXBean> mbs = ManagementFactory.getGarbageCollectorMXBeans();
		for (GarbageCollectorMXBean mb : mbs) {
			TagCountPack p = new TagCountPack();
			// Truncates to whole seconds, so 12345 becomes 12000 and packs built within the same
			// second share a timestamp.
			p.time = DateUtil.currentTime() / 1000 * 1000;
			p.category = "java_gc";

			p.putTag("name", mb.getName());
			p.putTag("oname", SecurityMaster.getInstance().ONAME);
			p.putTag("host_ip", PerfXJava.getInstance().host);
			p.putTag("pid", SysJMX.getProcessPID());

			// Both values are totals since JVM start, not per-interval deltas.
			p.put("CollectionCount", new DecimalValue(mb.getCollectionCount()));
			p.put("CollectionTime", new DecimalValue(mb.getCollectionTime()));

			DataPackSender.send(p, false);
		}
	}

}
