package valvadex.util.cardinality;

import java.nio.ByteBuffer;

/**
 * HyperLogLog distinct counter (Flajolet et al., 2007) over 2^log2m registers of 5 bits, packed
 * six to an int. Values are hashed with 32-bit MurmurHash2 of the long. getBytes gives log2m, the
 * byte length of the register words and the words, all big-endian: the layout the common Java
 * HyperLogLog implementation reads and merges.
 */
public class HyperLogLog {
	private static final int PER_WORD = 6;

	private final int log2m;
	private final int count;
	private final int[] words;

	/**
	 * The relative error is about 1.04 / sqrt(2^log2m), e.g. 3.25 % for log2m 10 (684 bytes).
	 */
	public HyperLogLog(int log2m) {
		if (log2m < 4 || log2m > 30) {
			throw new IllegalArgumentException("log2m " + log2m + " outside 4..30");
		}
		this.log2m = log2m;
		this.count = 1 << log2m;
		// Six 5-bit registers fill 30 bits of an int. For log2m 10 that is 1024 / 6 + 1 = 171
		// words, or 684 bytes.
		this.words = new int[count / PER_WORD + 1];
	}

	/**
	 * Returns true when the value raised a register, i.e. it may not have been seen before.
	 */
	public synchronized boolean offer(long value) {
		int h = murmur(value);
		// The top log2m bits of the hash pick the register.
		int j = h >>> (32 - log2m);
		// Rank of the first 1 bit after the index bits; the low marker bits bound it to 5 bits.
		int rank = Integer.numberOfLeadingZeros((h << log2m) | (1 << (log2m - 1)) + 1) + 1;
		int w = j / PER_WORD;
		int shift = 5 * (j % PER_WORD);
		// Registers only grow, so offering the same value again returns false.
		if (rank <= ((words[w] >>> shift) & 0x1f)) {
			return false;
		}
		words[w] = (words[w] & ~(0x1f << shift)) | (rank << shift);
		return true;
	}

	public synchronized long cardinality() {
		double sum = 0;
		int zeros = 0;
		for (int j = 0; j < count; j++) {
			int r = (words[j / PER_WORD] >>> (5 * (j % PER_WORD))) & 0x1f;
			// r is at most 31, so 1L << r cannot overflow.
			sum += 1.0 / (1L << r);
			if (r == 0) {
				zeros++;
			}
		}
		// The raw estimate is alpha times m squared divided by the sum of 2^-r over all m
		// registers.
		double estimate = alpha() * count * count / sum;
		if (estimate <= 2.5 * count && zeros > 0) {
			// Small range: linear counting of the empty registers.
			return Math.round(count * Math.log((double) count / zeros));
		}
		return Math.round(estimate);
	}

	public synchronized byte[] getBytes() {
		// An 8-byte header comes before the words, so log2m 10 gives 8 + 684 = 692 bytes.
		ByteBuffer out = ByteBuffer.allocate(8 + words.length * 4);
		out.putInt(log2m).putInt(words.length * 4);
		for (int w : words) {
			out.putInt(w);
		}
		return out.array();
	}

	private double alpha() {
		switch (log2m) {
		case 4:
			return 0.673;
		case 5:
			return 0.697;
		case 6:
			return 0.709;
		default:
			// For log2m 7 and up, alpha depends on the register count. Smaller sizes use the fixed
			// values above.
			return 0.7213 / (1 + 1.079 / count);
		}
	}

	private static int murmur(long v) {
		final int m = 0x5bd1e995;
		// The low 32 bits of the value are mixed here and the high 32 bits below.
		int k = (int) v * m;
		k ^= k >>> 24;
		int h = k * m;
		k = (int) (v >> 32) * m;
		k ^= k >>> 24;
		h = h * m ^ k * m;
		h ^= h >>> 13;
		h *= m;
		return h ^ h >>> 15;
	}
}
