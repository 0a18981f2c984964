package valvadex.sigar;

/**
 * CPU use of one process: cumulative times (ms) and the ratio over the last interval.
 */
public class ProcCpu {
}
