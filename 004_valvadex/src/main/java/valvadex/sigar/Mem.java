package valvadex.sigar;

/**
 * Physical memory of the host (bytes).
 */
public class Mem {
	public long total;
	public long ram;
	public long used;
	public long free;
	public long actualUsed;
	public long actualFree;
	public double usedPercent;
	public double freePercent;
}
