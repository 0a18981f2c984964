/*
 * Unchecked exception type that carries only a message string.
 */
package valvadex.notice;

public class CUSTOM_LEAK extends RuntimeException {

	public CUSTOM_LEAK(String message) {
		super(message);
	}
}
