package valvadex.agent.counter.task.res;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.FileUtil;

/**
 * System CPU read from an OS command: "wmic cpu get loadpercentage" on Windows, "top -l 2" on
 * macOS, and the idle column of "vmstat 1 2" elsewhere. After five failures in a row the task
 * stops running commands.
 */
public class SystemShellTask implements ICounterTask {
	/**
	 * Read once when the class loads. A missing os.name falls through to vmstat.
	 */
	private static final String OS = System.getProperty("os.name", "").toLowerCase();
	private int err;

	public void process(CounterPack1 p) {
		// Five failures in a row stop command runs for the life of this object; a success resets
		// the count.
		if (err >= 5)
			return;
		try {
			float cpu;
			if (OS.startsWith("windows")) {
				cpu = windows(run("wmic", "cpu", "get", "loadpercentage"));
			} else if (OS.startsWith("mac")) {
				// Two samples are needed because the first covers the time since boot; -n 0 lists
				// no processes.
				cpu = mac(run("top", "-l", "2", "-n", "0"));
			} else {
				// Two reports one second apart; only the second reflects current load.
				cpu = vmstat(run("vmstat", "1", "2"));
			}
			// Each parser returns -1 when it finds no figure; throwing here counts that as a
			// failure.
			if (cpu < 0)
				throw new IllegalStateException("no cpu figure in the command output");
			p.cpu = cpu * ConfSysMon.correction_factor_cpu;
			err = 0;
		} catch (Throwable t) {
			err++;
			Logger.println("A172", 60, "shell cpu " + t);
		}
	}

	private static List<String> run(String... cmd) throws Exception {
		// Stderr is merged into stdout, so one reader drains both and the child cannot stall on a
		// full error pipe.
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		List<String> lines = new ArrayList<String>();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() > 0)
					lines.add(line.trim());
			}
			// Output is read to end of stream first, so the 10 s wait only covers exit after the
			// output has closed.
			if (proc.waitFor(10, TimeUnit.SECONDS) == false)
				proc.destroy();
		} finally {
			FileUtil.close(in);
		}
		return lines;
	}

	/**
	 * Average of the per-processor load lines.
	 */
	static float windows(List<String> lines) {
		float sum = 0;
		int n = 0;
		for (int i = 0; i < lines.size(); i++) {
			try {
				// The header line does not parse and is skipped; each other line is one
				// processor's load.
				sum += Float.parseFloat(lines.get(i));
				n++;
			} catch (NumberFormatException header) {
			}
		}
		// Example: lines "LoadPercentage", "20" and "40" give (20 + 40) / 2 = 30. No numeric line
		// gives -1.
		return n == 0 ? -1 : sum / n;
	}

	/**
	 * The last "CPU usage: a% user, b% sys, c% idle" line; the first sample covers the time since
	 * boot.
	 */
	static float mac(List<String> lines) {
		for (int i = lines.size() - 1; i >= 0; i--) {
			String s = lines.get(i);
			int x = s.indexOf("% idle");
			if (s.startsWith("CPU usage") && x > 0) {
				// Example: "CPU usage: 5.0% user, 3.0% sys, 92.0% idle". Here y is the space
				// before 92.0, so the result is 100 - 92.0 = 8.0.
				int y = s.lastIndexOf(' ', x - 1);
				return 100f - Float.parseFloat(s.substring(y + 1, x));
			}
		}
		return -1;
	}

	/**
	 * 100 minus the "id" column of the last line; the first line of figures covers the time since
	 * boot.
	 */
	static float vmstat(List<String> lines) {
		int col = -1;
		// The first line holding an "id" field fixes the column; later header lines are not
		// scanned.
		for (int i = 0; i < lines.size(); i++) {
			String[] f = lines.get(i).split("\\s+");
			for (int j = 0; j < f.length; j++) {
				if (f[j].equals("id"))
					col = j;
			}
			if (col >= 0)
				break;
		}
		if (col < 0 || lines.size() == 0)
			return -1;
		// With vmstat 1 2 the last line is the second report. Example: id 87 gives 13.
		String[] last = lines.get(lines.size() - 1).split("\\s+");
		if (col >= last.length)
			return -1;
		return 100f - Float.parseFloat(last[col]);
	}
}
