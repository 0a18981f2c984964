/*
 * Unchecked exception type that carries only a message string.
 */
package valvadex.notice;

public class SLOW_HTTPC extends RuntimeException {

	public SLOW_HTTPC(String message) {
		super(message);
	}
}
