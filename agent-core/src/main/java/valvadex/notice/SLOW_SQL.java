/*
 * Unchecked exception type that carries only a message string.
 */
package valvadex.notice;

public class SLOW_SQL extends RuntimeException {

	public SLOW_SQL(String message) {
		super(message);
	}
}
