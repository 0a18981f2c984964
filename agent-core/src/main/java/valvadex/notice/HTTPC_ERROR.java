/*
 * Unchecked exception type that carries only a message string.
 */
package valvadex.notice;

public class HTTPC_ERROR extends RuntimeException {

	public HTTPC_ERROR(String message) {
		super(message);
	}
}
