/*
 * Collects every MBean matching one object-name pattern into a single TagCountPack per call. Each
 * attribute value is added into it through PerfXUtil.addAttr, and the pack is sent once after all
 * MBeans are read. An #origin-count value of 1 is added per MBean. Name caching, the five-minute
 * re-query and the per-attribute ignore set work as in EachAction.
 */
package valvadex.perfx.jmx;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Logger;
import valvadex.agent.api.plugin.PerfXUtil;
import valvadex.agent.conf.ConfPerfX;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.perfx.java.PerfXJava;
import valvadex.util.DateUtil;
import valvadex.util.StringSet;

public class MergeAction extends IAction {
	public MBeanServer mserver = ManagementFactory.getPlatformMBeanServer();
	Set<ObjectName> objNames;
	private long last_checked = 0;
	private StringSet ignore = new StringSet();
	private String jmxName;
	private String category;
	public boolean configuredByFile = false;

	public MergeAction(String category, String jmxName) {
		this.jmxName = jmxName;
		this.category = category;
	}

	private boolean reset = false;

	public void process() {
		boolean debug = ConfPerfX.perfx_debug_enabled;
		// ------ Start of protection.
		try {
			long now = System.currentTimeMillis();
			if (reset || objNames == null || now - last_checked >= 300000) {
				objNames = mserver.queryNames(new ObjectName(jmxName), null);
				if (debug) {
					Logger.println("perfx", "Query=" + jmxName);
				}
				last_checked = now;
				reset = false;
			}

			// One pack is created before the loop so every MBean feeds the same pack; it is still
			// sent when no MBean matches.
			TagCountPack p = new TagCountPack();
			p.time = DateUtil.currentTime() / 1000 * 1000;
			p.category = this.category;
			PerfXJava.setTagAgentInfo(p);

			Iterator<ObjectName> itr = objNames.iterator();
			while (itr.hasNext()) {
				ObjectName o = itr.next();
				if (debug) {
					Logger.println("perfx", "ObjectName: " + o);
				}
				PerfXUtil.setObjProp(p, o);

				MBeanAttributeInfo[] attrs = mserver.getMBeanInfo(o).getAttributes();
				if (debug) {
					Logger.println("perfx", category + (attrs == null ? "null" : "attr-len=" + attrs.length));
				}

				for (MBeanAttributeInfo m : attrs) {
					String name = m.getName();
					if (ignore.hasKey(name)) {
						continue;
					}
					try {
						Object value = mserver.getAttribute(o, name);

						PerfXUtil.addAttr(p, name, value);
					} catch (Exception e) {
						Logger.println("perfx", category + "  " + name + ": " + e);
						ignore.put(name);
					}
				}
				// Added once per MBean, so three matching MBeans pass 1 to addAttr three times.
				PerfXUtil.addAttr(p, "#origin-count", 1);

				if (debug) {
					Logger.println("perfx", p.toString());
				}
			}
			DataPackSender.send(p);
		} catch (Exception e) {
			// A failure anywhere drops the merged pack unsent and forces a fresh query on the next
			// call.
			reset = true;
			Logger.println("perfx", "skip-all " + category + "  " + jmxName + ": " + e);
		}
		// ---------- End of protection.
	}
}
