package valvadex.agent.plugin.perfx;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfPerfX;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.plugin.PluginHttpServiceStart;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

/**
 * Runs the user "PerfX" plugin (a process(TagCountPack) method, loaded as described in
 * PluginHttpServiceStart.Plugin) once per counter interval while perfx_plugin_enabled, and sends
 * the pack it filled when it set a category and at least one field.
 */
public class PerfXPlugInExecutor extends Thread {
	private static PerfXPlugInExecutor instance;

	public static synchronized PerfXPlugInExecutor getInstance() {
		if (instance == null) {
			instance = new PerfXPlugInExecutor();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	private final PluginHttpServiceStart.Plugin plugin = new PluginHttpServiceStart.Plugin("PerfX", TagCountPack.class);
	private Configure conf = Configure.getInstance();

	@Override
	public void run() {
		while (true) {
			// While disabled, the flag is looked at again every 10 seconds.
			if (ConfPerfX.perfx_plugin_enabled == false) {
				ThreadUtil.sleep(10000);
				continue;
			}
			ThreadUtil.sleep(conf._counter_interval);
			TagCountPack p = new TagCountPack();
			// The time is truncated to whole seconds, for example 12345 ms becomes 12000.
			p.time = DateUtil.currentTime() / 1000 * 1000;
			// Nothing is sent if there is no plugin, if the plugin threw, or if it left category
			// unset or added no field.
			if (plugin.invoke(p) && p.category != null && p.size() > 0) {
				DataPackSender.send(p);
			}
		}
	}
}
