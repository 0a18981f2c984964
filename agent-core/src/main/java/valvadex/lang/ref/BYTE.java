/*
 * A mutable holder for one byte, shared through a reference.
 */
package valvadex.lang.ref;

public class BYTE {
	public byte value;
}
