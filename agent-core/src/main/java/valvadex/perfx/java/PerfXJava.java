/*
 * Runs the GC and memory actions in turn on one daemon thread, which getInstance creates and
 * starts once. setTagAgentInfo adds the agent's identity tags to a TagCountPack.
 */
package valvadex.perfx.java;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfPerfX;
import valvadex.lang.pack.TagCountPack;
import valvadex.perfx.jmx.IAction;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

/**
 * Single daemon thread that sends the JVM's GC and memory figures once per perfx_java_interval.
 */
public class PerfXJava extends Thread {
	private static PerfXJava instance;

	public static final synchronized PerfXJava getInstance() {
		if (instance == null) {
			instance = new PerfXJava();
			instance.setName("ValvaDex-PerfX-Java");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * Computed once when the thread object is built, so a later change of the agent IP is not
	 * reflected.
	 */
	public String host = IPUtil.toString(SecurityMaster.getInstance().IP);

	/**
	 * Both actions run in this order on every pass.
	 */
	private IAction[] actions = { new PerfXGCAction(), new PerfXMemAction() };

	@Override
	public void run() {
		// Obtains the Configure instance before any ConfPerfX setting is read.
		Configure.getInstance();
		while (true) {
			// While disabled, the flag is polled every 10 seconds instead of every interval.
			if (!ConfPerfX.perfx_java_enabled) {
				ThreadUtil.sleep(10000);
				continue;
			}
			// Sleeps before collecting, so the first figures come one interval after the thread
			// starts or is enabled.
			ThreadUtil.sleep(ConfPerfX.perfx_java_interval);
			for (IAction act : actions) {
				try {
					act.process();
				} catch (Throwable t) {
					// A failure in one action is logged and the next action still runs.
					Logger.println("PerfXJava", 10, t);
				}
			}
		}
	}

	/**
	 * Adds the agent identity tags, the same ones PerfXGCAction puts by hand.
	 */
	public static void setTagAgentInfo(TagCountPack p) {
		Configure conf = Configure.getInstance();
		SecurityMaster secu = SecurityMaster.getInstance();
		// oname, host_ip and pid are always added; the two name tags only when configured and not
		// empty.
		p.putTag("oname", secu.ONAME);
		if (StringUtil.isNotEmpty(conf.ONODE_NAME))
			p.putTag("onodeName", conf.ONODE_NAME);
		if (StringUtil.isNotEmpty(conf.OKIND_NAME))
			p.putTag("okindName", conf.OKIND_NAME);
		p.putTag("host_ip", IPUtil.toString(secu.IP));
		p.putTag("pid", SysJMX.getProcessPID());
	}
}
