/*
 * A mutable holder for one long, shared through a reference.
 */
package valvadex.lang.ref;

public class LONG {
	public long value;
}
