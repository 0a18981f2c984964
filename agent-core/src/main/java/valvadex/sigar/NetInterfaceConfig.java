package valvadex.sigar;

/**
 * Configuration of one network interface.
 */
public class NetInterfaceConfig {
}
