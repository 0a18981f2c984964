/*
 * Integer LinkedSet whose setMax returns IntLinkedSet, so calls chain without a cast.
 */
package valvadex.util;

public class IntLinkedSet extends LinkedSet<Integer> {

	@Override
	public IntLinkedSet setMax(int max) {
		super.setMax(max);
		return this;
	}
}
