/*
 * Unchecked exception type that carries only a message string.
 */
package valvadex.notice;

public class CONNECTION_NOT_CLOSE extends RuntimeException {

	public CONNECTION_NOT_CLOSE(String message) {
		super(message);
	}
}
