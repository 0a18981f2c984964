/*
 * Unchecked exception type that carries only a message string.
 */
package valvadex.notice;

public class TOO_MANY_RECORDS extends RuntimeException {

	public TOO_MANY_RECORDS(String message) {
		super(message);
	}
}
