/*
 * Unchecked exception type that carries only a message string.
 */
package valvadex.notice;

public class LOST_TRACE extends RuntimeException {

	public LOST_TRACE(String message) {
		super(message);
	}
}
