/*
 * An enumeration that never has elements and whose nextElement returns null.
 */
package valvadex.agent.api.util;

import java.util.Enumeration;

public class EmptyEnumeration<V> implements Enumeration<V> {
	@Override
	public boolean hasMoreElements() {
		return false;
	}

	@Override
	public V nextElement() {
		return null;
	}

}
