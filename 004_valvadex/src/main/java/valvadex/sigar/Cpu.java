package valvadex.sigar;

/**
 * Cumulative CPU times of the host or of one CPU (ms).
 */
public class Cpu {
	public long user;
	public long sys;
	public long nice;
	public long idle;
	public long wait;
	public long irq;
	public long softIrq;
	public long stolen;
	public long total;
}
