package valvadex.sigar;

/**
 * Memory of one process (bytes).
 */
public class ProcMem {
}
