package valvadex.agent.counter.task.res;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

/**
 * System CPU through OSHI: the load between the CPU ticks of the previous counter interval (for
 * the first one, of task creation) and now; if OSHI cannot be used the JMX figure is reported.
 */
public class SystemOshiTask implements ICounterTask {
	private CentralProcessor cpu;
	private long[] oldTicks;
	private SystemJMXTask fallback;

	public SystemOshiTask() {
		try {
			cpu = new SystemInfo().getHardware().getProcessor();
			oldTicks = cpu.getSystemCpuLoadTicks();
		} catch (Throwable t) {
			Logger.println("A173", 10, "OSHI unavailable, JMX is used", t);
			fallback = new SystemJMXTask();
		}
	}

	public void process(CounterPack1 p) {
		if (fallback != null) {
			fallback.process(p);
			return;
		}
		try {
			double load = cpu.getSystemCpuLoadBetweenTicks(oldTicks);
			// Fresh ticks are taken right after the load, so the next interval starts here. If the
			// load call throws, the old baseline is kept.
			oldTicks = cpu.getSystemCpuLoadTicks();
			// A negative load leaves p.cpu unset for this tick.
			if (load >= 0)
				p.cpu = (float) (load * 100) * ConfSysMon.correction_factor_cpu;
		} catch (Throwable t) {
			Logger.println("A174", 60, "OSHI " + t);
		}
	}
}
