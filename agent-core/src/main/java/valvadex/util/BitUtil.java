package valvadex.util;

public class BitUtil {

	public static long composite(int high, int low) {
		// Masking low stops a negative value from sign-extending over high: composite(1, -1) is
		// 0x1FFFFFFFF.
		return ((long) high << 32) | (low & 0xFFFFFFFFL);
	}

	public static int getHigh(long v) {
		return (int) (v >>> 32);
	}

	/** Low 16 bits, e.g. the major of an ASM class version (minor << 16 | major). */
	public static int getLow(int v) {
		return v & 0xFFFF;
	}
}
