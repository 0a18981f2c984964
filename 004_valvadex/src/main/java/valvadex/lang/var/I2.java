package valvadex.lang.var;

/**
 * A pair of ints usable as a map or set key.
 */
public class I2 {
	private final int a;
	private final int b;

	public I2(int a, int b) {
		this.a = a;
		this.b = b;
	}

	@Override
	public int hashCode() {
		return a * 31 + b;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof I2) {
			I2 o = (I2) obj;
			return a == o.a && b == o.b;
		}
		return false;
	}
}
