/*
 * Copies the fast-perf sampling settings from the configuration on each apply. Sampling as a
 * whole, GC sampling, OS sampling and debug output each have their own switch.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfFastPerf {

	public static boolean fast_perf_enabled = false;
	/**
	 * Milliseconds between two samples, at least 1000.
	 */
	public static int fast_perf_interval = 5000;
	public static boolean fast_perf_gc_enabled = true;
	public static boolean fast_perf_os_enabled = false;
	public static boolean debug_fast_perf_enabled = false;

	public static void apply(Configure conf) {
		fast_perf_enabled = conf.getBoolean("fast_perf_enabled", false);
		// The third argument is the 1000 ms floor stated on the field.
		fast_perf_interval = conf.getInt("fast_perf_interval", 5000, 1000);
		fast_perf_gc_enabled = conf.getBoolean("fast_perf_gc_enabled", true);
		fast_perf_os_enabled = conf.getBoolean("fast_perf_os_enabled", false);
		debug_fast_perf_enabled = conf.getBoolean("debug_fast_perf_enabled", false);
	}
}
