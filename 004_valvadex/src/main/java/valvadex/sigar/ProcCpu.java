package valvadex.sigar;

/**
 * CPU use of one process: cumulative times (ms) and the ratio over the last interval.
 */
public class ProcCpu {
	public long startTime;
	public long user;
	public long sys;
	public long total;
	public long lastTime;
	public double percent;
}
