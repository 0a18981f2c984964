package valvadex.sigar;

/**
 * Cumulative traffic counters of one network interface.
 */
public class NetInterfaceStat {
	public long rxBytes;
	public long rxPackets;
	public long rxErrors;
	public long rxDropped;
	public long txBytes;
	public long txPackets;
	public long txErrors;
	public long txDropped;
	public long speed;
}
