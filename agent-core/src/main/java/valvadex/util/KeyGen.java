package valvadex.util;

import java.util.Random;

/**
 * Random 64-bit ids (txid, mtid, ...). Never 0, which callers read as "no id". Random is
 * thread-safe.
 */
public class KeyGen {

	private static final Random rand = new Random();

	public static long next() {
		long v;
		do {
			v = rand.nextLong();
		} while (v == 0);
		return v;
	}

	public static void setSeed(long seed) {
		// The same seed repeats the same id sequence for every caller of next.
		rand.setSeed(seed);
	}
}
