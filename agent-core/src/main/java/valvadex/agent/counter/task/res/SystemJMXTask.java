package valvadex.agent.counter.task.res;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

/**
 * System CPU from the OperatingSystem MBean's SystemCpuLoad (0..1). JVMs without that attribute
 * report nothing; after five failures in a row the task stops asking.
 */
public class SystemJMXTask implements ICounterTask {
	private MBeanServer mserver;
	private ObjectName os;
	private int err;

	public void process(CounterPack1 p) {
		// Five failures in a row stop lookups for the life of this object; any success resets the
		// count.
		if (err >= 5)
			return;
		try {
			// The server and name are looked up once; if the lookup throws, os stays null and it
			// is retried next tick.
			if (os == null) {
				mserver = ManagementFactory.getPlatformMBeanServer();
				os = new ObjectName("java.lang:type=OperatingSystem");
			}
			Object v = mserver.getAttribute(os, "SystemCpuLoad");
			if (v instanceof Number) {
				double load = ((Number) v).doubleValue();
				// A negative load is skipped but still counts as a successful read.
				if (load >= 0) {
					p.cpu = (float) (load * 100) * ConfSysMon.correction_factor_cpu;
				}
			}
			// Any read that does not throw resets the count, even one that yields no number.
			err = 0;
		} catch (Throwable t) {
			err++;
			Logger.println("A171", 60, "SystemCpuLoad " + t);
		}
	}
}
