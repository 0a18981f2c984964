/*
 * Int enumeration; LinkedBase.Snapshot implements it by unboxing each stored Number.
 */
package valvadex.util;

public interface IntEnumer {
	boolean hasMoreElements();

	int nextInt();
}
