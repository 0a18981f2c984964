/*
 * One-method interface: close() takes no arguments and declares no checked exception.
 */
package valvadex.util;

public interface IClose {
	public void close();
}
