package valvadex.util;

/**
 * Immutable pair; equal when both sides are equal, so it can serve as a set or map key.
 */
public class Pair<A, B> {
	private final A left;
	private final B right;

	public Pair(A left, B right) {
		this.left = left;
		this.right = right;
	}

	public A getLeft() {
		return left;
	}

	public B getRight() {
		return right;
	}

	@Override
	public boolean equals(Object o) {
		// Subclasses such as LinkedEntry compare equal to a plain Pair that has the same sides.
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> p = (Pair<?, ?>) o;
		return eq(left, p.left) && eq(right, p.right);
	}

	@Override
	public int hashCode() {
		// A null side counts as 0, consistent with eq, which treats two nulls as equal.
		return 31 * (left == null ? 0 : left.hashCode()) + (right == null ? 0 : right.hashCode());
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
