package valvadex.sigar;

/**
 * Cumulative traffic counters of one network interface.
 */
public class NetInterfaceStat {
}
