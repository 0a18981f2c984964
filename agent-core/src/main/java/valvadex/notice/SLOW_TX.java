/*
 * Unchecked exception type that carries only a message string.
 */
package valvadex.notice;

public class SLOW_TX extends RuntimeException {

	public SLOW_TX(String message) {
		super(message);
	}
}
