package valvadex.sigar;

/**
 * Memory of one process (bytes).
 */
public class ProcMem {
	public long size;
	public long resident;
	public long share;
	public long minorFaults;
	public long majorFaults;
	public long pageFaults;
}
