package valvadex.sigar;

/**
 * Configuration of one network interface.
 */
public class NetInterfaceConfig {
	public String name;
	public String hwaddr;
	public String type;
	public String address;
	public String netmask;
	public String broadcast;
	public long flags;
	public long mtu;
}
