/*
 * Unchecked exception type that carries only a message string.
 */
package valvadex.notice;

public class NOT_COMMIT_RELEASE extends RuntimeException {

	public NOT_COMMIT_RELEASE(String message) {
		super(message);
	}
}
