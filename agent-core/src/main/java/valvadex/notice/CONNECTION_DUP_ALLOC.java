/*
 * Unchecked exception type that carries only a message string.
 */
package valvadex.notice;

public class CONNECTION_DUP_ALLOC extends RuntimeException {

	public CONNECTION_DUP_ALLOC(String message) {
		super(message);
	}
}
