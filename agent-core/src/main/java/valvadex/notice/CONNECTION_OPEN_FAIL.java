/*
 * Unchecked exception type that carries only a message string.
 */
package valvadex.notice;

public class CONNECTION_OPEN_FAIL extends RuntimeException {

	public CONNECTION_OPEN_FAIL(String message) {
		super(message);
	}
}
