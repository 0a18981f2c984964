package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Response-time histogram of 120 buckets: 0-39 are 50 ms wide (up to 2 s), 40-79 are 200 ms wide
 * (up to 10 s), 80-119 are 1 s wide (up to 50 s); the last bucket also takes anything slower.
 */
public class HitMapPack1 extends AbstractPack {
	public static final int LENGTH = 120;

	public int[] hit = new int[LENGTH];

	public short getPackType() {
		return HITMAP;
	}

	/**
	 * Upper bound in ms of bucket i, e.g. time(0) = 50, time(39) = 2000, time(119) = 50000.
	 */
	public static int time(int i) {
		if (i < 40)
			return (i + 1) * 50;
		if (i < 80)
			return 2000 + (i - 39) * 200;
		return 10000 + (i - 79) * 1000;
	}

	/**
	 * Synchronized so that concurrent adds do not lose counts.
	 */
	public synchronized void add(int elapsed) {
		int i;
		// Negative times fall in bucket 0. For example: 1999 gives 39, 2000 gives 40, 9999 gives
		// 79, 10000 gives 80, and 60000 is capped at 119.
		if (elapsed < 2000)
			i = Math.max(0, elapsed) / 50;
		else if (elapsed < 10000)
			i = 40 + (elapsed - 2000) / 200;
		else
			i = Math.min(LENGTH - 1, 80 + (elapsed - 10000) / 1000);
		hit[i]++;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeIntArray(hit);
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		// The array is replaced by whatever length was sent.
		hit = in.readIntArray();
	}
}
