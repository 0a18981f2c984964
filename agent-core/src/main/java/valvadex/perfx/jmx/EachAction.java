/*
 * Polls the platform MBean server for each MBean matching one JMX object-name pattern and sends
 * one TagCountPack per matching MBean, tagged with the category and agent info. The matching names
 * are cached and queried again after five minutes or after a failure sets reset. Attributes whose
 * read throws are remembered in an instance-wide ignore set and skipped on later calls. The
 * per-category ignore set from ConfPerfX is also checked.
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

public class EachAction extends IAction {
	public MBeanServer mserver = ManagementFactory.getPlatformMBeanServer();
	Set<ObjectName> objNames;
	private long last_checked = 0;
	private StringSet ignore = new StringSet();
	String jmxName;
	private String category;
	public boolean configuredByFile = false;

	public EachAction(String category, String jmxName) {
		this.jmxName = jmxName;
		this.category = category;
	}

	private boolean reset = false;
	/**
	 * Shared empty set used when the category has no configured ignore set, so the later hasKey
	 * calls need no null check.
	 */
	private static StringSet dummy = new StringSet();

	public void process() {
		boolean debug = ConfPerfX.perfx_debug_enabled;
		// ------ Start of protection.
		try {
			long now = System.currentTimeMillis();
			// Any of three conditions forces a new query: the cached set is still null, the
			// previous call failed, or 300000 ms (five minutes) have passed since the last query.
			if (reset || objNames == null || now - last_checked >= 300000) {
				objNames = mserver.queryNames(new ObjectName(jmxName), null);
				if (debug) {
					Logger.println("perfx", "Query=" + jmxName);
				}
				last_checked = now;
				reset = false;
			}

			Iterator<ObjectName> itr = objNames.iterator();
			while (itr.hasNext()) {
				TagCountPack p = new TagCountPack();
				// Integer division truncates to whole seconds, e.g. 1234567 ms becomes 1234000.
				p.time = DateUtil.currentTime() / 1000 * 1000;
				p.category = this.category;
				PerfXJava.setTagAgentInfo(p);

				ObjectName o = itr.next();
				if (debug) {
					Logger.println("perfx", "ObjectName: " + o);
				}

				StringSet igSet = ConfPerfX.perfx_jmx_config_ignore.get(this.category);
				if (igSet == null) {
					igSet = dummy;
				}
				if (ConfPerfX.perfx_jmx_tag_from_objectname_enabled) {
					PerfXUtil.setObjProp(p, o, igSet);
				}
				MBeanAttributeInfo[] attrs = mserver.getMBeanInfo(o).getAttributes();
				if (debug) {
					Logger.println("perfx", category + (attrs == null ? "null" : "attr-len=" + attrs.length));
				}

				for (MBeanAttributeInfo m : attrs) {
					String name = m.getName();
					if (ignore.hasKey(name) || igSet.hasKey(name)) {
						continue;
					}
					try {
						String type = m.getType();
						Object value = mserver.getAttribute(o, name);
						if (debug) {
							Logger.println("perfx", category + " [" + name + "] [" + type + "] [" + (value == null ? null : value.getClass().getName()) + "] " + value);
						}

						PerfXUtil.setAttr(p, name, value, ConfPerfX.perfx_jmx_tag_from_objectname_enabled, igSet);
					} catch (Exception e) {
						Logger.println("perfx", category + "  " + name + ": " + e);
						// A failing attribute is logged once and put in ignore, so it is skipped
						// for every MBean of this action on all later calls.
						ignore.put(name);
					}
				}
				if (debug) {
					Logger.println("perfx", p.toString());
				}
				DataPackSender.send(p);
			}

		} catch (Exception e) {
			// A failure outside a single attribute read ends the whole cycle; packs already sent
			// for earlier MBeans stay sent, and reset forces a fresh query on the next call.
			reset = true;
			Logger.println("perfx", "skip-all " + category + "  " + jmxName + ": " + e);
		}
		// ---------- End of protection.
	}
}
