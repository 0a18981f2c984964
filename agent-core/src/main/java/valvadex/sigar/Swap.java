package valvadex.sigar;

/**
 * Swap space of the host (bytes).
 */
public class Swap {
}
