/*
 * Long enumeration; LinkedBase.Snapshot implements it, and LongKeyLinkedMap.keys returns one.
 */
package valvadex.util;

public interface LongEnumer {
	boolean hasMoreElements();

	long nextLong();
}
