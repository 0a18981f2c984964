package valvadex.sigar;

/**
 * Physical memory of the host (bytes).
 */
public class Mem {
}
