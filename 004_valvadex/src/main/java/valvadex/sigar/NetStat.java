package valvadex.sigar;

/**
 * TCP connection counts of the host.
 */
public class NetStat {
	public int tcpInboundTotal;
	public int tcpOutboundTotal;
	public int allInboundTotal;
	public int allOutboundTotal;
	public int tcpEstablished;
	public int tcpListen;
	public int tcpTimeWait;
	public int tcpCloseWait;
}
