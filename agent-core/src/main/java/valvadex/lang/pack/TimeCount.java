package valvadex.lang.pack;

/**
 * Count, error count and elapsed-time sum (ms) of the transactions of one stat key.
 */
public class TimeCount {
	/**
	 * Nothing here is synchronized; callers updating a shared instance must lock it themselves.
	 */
	public int count;
	public int error;
	public long time;
}
