/*
 * Unchecked exception type built with no message or cause.
 */
package valvadex.notice;

public class WARNING extends RuntimeException {

	public WARNING() {
	}
}
