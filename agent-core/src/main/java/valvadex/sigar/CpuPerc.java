package valvadex.sigar;

/**
 * CPU usage ratios (0.0 - 1.0) of the host or of one CPU over the last interval.
 */
public class CpuPerc {
	/**
	 * Overall busy ratio over the interval, in the same 0.0 - 1.0 range.
	 */
	public double combined;
}
