package valvadex.sigar;

/**
 * Swap space of the host (bytes).
 */
public class Swap {
	public long total;
	public long used;
	public long free;
	public long pageIn;
	public long pageOut;
}
