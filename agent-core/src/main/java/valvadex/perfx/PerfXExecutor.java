/*
 * Starts each enabled performance collector by calling its singleton getter, guarded by the master
 * switch.
 */
package valvadex.perfx;

import valvadex.agent.conf.ConfPerfX;
import valvadex.agent.plugin.perfx.PerfXPlugInExecutor;
import valvadex.perfx.java.PerfXJava;
import valvadex.perfx.jedis.PerfXJedisPool;
import valvadex.perfx.jmx.PerfXJMX;

public class PerfXExecutor {

	public static void start() {
		// After the first full run the switch is false, so later calls return here and no
		// collector is requested twice.
		if (ConfPerfX.perfx_enabled == false)
			return;

		if (ConfPerfX.perfx_plugin_enabled) {
			PerfXPlugInExecutor.getInstance();
		}
		if (ConfPerfX.perfx_java_enabled) {
			PerfXJava.getInstance();
		}
		if (ConfPerfX.perfx_jedis_enabled) {
			PerfXJedisPool.getInstance();
		}
		if (ConfPerfX.perfx_jmx_enabled) {
			PerfXJMX.getInstance();
		}

		// Switched off so that the collectors are started only once.
		ConfPerfX.perfx_enabled = false;
	}

}
