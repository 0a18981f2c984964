package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.DateUtil;
import valvadex.util.SysJMX;

/**
 * Reports process CPU use between ticks; the first sample only sets the baseline.
 */
public class ResProcCPU implements ICounterTask {
	private long oldTimeMilli = 0L;
	private long oldCpuNano = 0;

	@Override
	public void process(CounterPack1 p) {
		if (SysJMX.isProcessCPU() == false)
			return;

		// A monotonic clock, so a wall-clock adjustment cannot distort the elapsed time.
		long now = DateUtil.nanoToMillis();
		long cpuNano = SysJMX.getProcessCPUnano();

		if (oldCpuNano <= 0) {
			oldTimeMilli = now;
			oldCpuNano = cpuNano;
			return;
		}
		long dTime = (now - oldTimeMilli) ;
		long dCpu = (cpuNano - oldCpuNano);

		oldCpuNano = cpuNano;
		oldTimeMilli = now;

		if (dTime > 0) {
			// ns to µs then per elapsed ms gives CPU per mille of one core, e.g. 3000000000 ns
			// over 10000 ms is 300.
			p.cputime = dCpu / 1000L / dTime;
		}
	}

}
