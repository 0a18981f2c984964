package valvadex.agent.counter.task.res;

import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.proxy.ISigar;
import valvadex.agent.proxy.SigarFactory;
import valvadex.lang.pack.CounterPack1;
import valvadex.sigar.CpuPerc;

/**
 * System CPU from the native Sigar library (combined share of all CPUs). While Sigar is not
 * available (sigar_enabled off, or the library failed to load) the JMX figure is reported.
 */
public class SystemSigarTask implements ICounterTask {
	private final ISigar sigar = SigarFactory.create();
	private final SystemJMXTask fallback = new SystemJMXTask();

	public void process(CounterPack1 p) {
		// Availability is checked on every tick, so JMX is used whenever isOk is false.
		if (sigar.isOk() == false) {
			fallback.process(p);
			return;
		}
		CpuPerc c = sigar.getCpuPerc();
		// A null result, a negative share or NaN leaves p.cpu unset. A combined share of 0.35
		// reports 35 before correction.
		if (c != null && c.combined >= 0 && !Double.isNaN(c.combined)) {
			p.cpu = (float) (c.combined * 100) * ConfSysMon.correction_factor_cpu;
		}
	}
}
