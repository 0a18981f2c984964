/*
 * A mutable holder for one int, shared through a reference.
 */
package valvadex.lang.ref;

public class INT {
	public int value;
}
