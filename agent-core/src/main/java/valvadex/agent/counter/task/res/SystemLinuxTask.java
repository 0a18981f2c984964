package valvadex.agent.counter.task.res;

import java.io.BufferedReader;
import java.io.FileReader;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.FileUtil;

/**
 * System CPU from the "cpu" line of /proc/stat: the busy share of the jiffies between two ticks,
 * where idle and iowait count as not busy. The first tick only takes the baseline.
 */
public class SystemLinuxTask implements ICounterTask {
	private long oldTotal;
	private long oldIdle;

	public void process(CounterPack1 p) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader("/proc/stat"));
			String line = in.readLine();
			if (line == null || !line.startsWith("cpu "))
				return;
			String[] f = line.trim().split("\\s+");
			long total = 0;
			// user nice system idle iowait irq softirq steal; guest time is already in user.
			for (int i = 1; i < f.length && i <= 8; i++)
				total += Long.parseLong(f[i]);
			// Fields 4 and 5 are idle and iowait; a line with only four numbers adds no iowait.
			long idle = Long.parseLong(f[4]) + (f.length > 5 ? Long.parseLong(f[5]) : 0);

			long dTotal = total - oldTotal;
			long dIdle = idle - oldIdle;
			// A zero oldTotal marks the first tick, whose deltas would span the time since boot.
			boolean first = oldTotal == 0;
			oldTotal = total;
			oldIdle = idle;
			// dTotal <= 0 also prevents a division by zero when two reads fall within the same
			// jiffy.
			if (first || dTotal <= 0)
				return;
			// Example: dTotal 400 and dIdle 300 give (400 - 300) * 100 / 400 = 25%, before
			// correction.
			p.cpu = (dTotal - dIdle) * 100f / dTotal * ConfSysMon.correction_factor_cpu;
		} catch (Throwable t) {
			Logger.println("A170", 60, "/proc/stat " + t);
		} finally {
			FileUtil.close(in);
		}
	}
}
