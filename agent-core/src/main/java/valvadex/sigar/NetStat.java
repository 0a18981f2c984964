package valvadex.sigar;

/**
 * TCP connection counts of the host.
 */
public class NetStat {
}
