package valvadex.agent.fastperf;

import valvadex.lang.pack.TagCountPack;
import valvadex.util.SysJMX;

class MxProcCpu {
	private static long oldTimeMilli = 0L;
	private static long oldCpuNano = 0L;

	/**
	 * Process CPU since the previous call, in percent of all cores; the first call only sets the
	 * baseline.
	 */
	static void proc_cpu(TagCountPack p) {
		if (SysJMX.isProcessCPU() == false)
			return;
		long now = System.currentTimeMillis();
		long cpuNano = SysJMX.getProcessCPUnano();
		// A CPU value that is not positive only sets the baseline, so nothing is reported while it
		// stays at 0.
		if (oldCpuNano <= 0) {
			oldTimeMilli = now;
			oldCpuNano = cpuNano;
			return;
		}
		long dTime = now - oldTimeMilli;
		long dCpu = cpuNano - oldCpuNano;
		oldTimeMilli = now;
		oldCpuNano = cpuNano;
		if (dTime > 0) {
			int cores = Runtime.getRuntime().availableProcessors();
			// Example: 500 ms of CPU over 1000 ms on 4 cores gives 12.5.
			p.put("proc_cpu", (float) (dCpu / 1000000.0 / dTime * 100.0 / cores));
		}
	}
}
