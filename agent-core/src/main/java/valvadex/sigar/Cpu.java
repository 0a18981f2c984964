package valvadex.sigar;

/**
 * Cumulative CPU times of the host or of one CPU (ms).
 */
public class Cpu {
}
