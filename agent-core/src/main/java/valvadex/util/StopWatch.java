package valvadex.util;

/** Starts when created. */
public class StopWatch {

	/**
	 * nanoTime is monotonic, so the elapsed time does not jump when the wall clock changes.
	 */
	private final long start = System.nanoTime();

	/** Elapsed milliseconds since construction. */
	public long getTime() {
		return (System.nanoTime() - start) / 1000000L;
	}
}
