package valvadex.notice;

/**
 * Marks a request that the throttle answered itself; callers keep one shared instance and compare
 * by identity, so it extends Error.
 */
public class REQUEST_REJECT extends Error {

	/**
	 * Only a message is kept; no cause is ever set.
	 */
	public REQUEST_REJECT(String message) {
		super(message);
	}
}
