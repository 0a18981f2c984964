/*
 * Unchecked exception type that carries only a message string.
 */
package valvadex.notice;

public class STATUS_ERROR extends RuntimeException {

	public STATUS_ERROR(String message) {
		super(message);
	}
}
