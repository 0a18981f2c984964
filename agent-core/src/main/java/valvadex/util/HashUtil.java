package valvadex.util;

import java.nio.charset.Charset;

/**
 * FNV-1a over the UTF-8 bytes of a text: 32 bits for hash, 64 bits for hash64. The value names the
 * text towards the collector, so it must never change between versions.
 */
public class HashUtil {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final int FNV32_OFFSET = 0x811c9dc5;
	private static final int FNV32_PRIME = 0x01000193;
	private static final long FNV64_OFFSET = 0xcbf29ce484222325L;
	private static final long FNV64_PRIME = 0x100000001b3L;

	public static int hash(String s) {
		// null gives 0, the same as for byte[] null.
		return s == null ? 0 : hash(s.getBytes(UTF8));
	}

	public static int hash(byte[] b) {
		if (b == null)
			return 0;
		int h = FNV32_OFFSET;
		for (int i = 0; i < b.length; i++) {
			// Masking to 0xff stops bytes above 0x7F from sign-extending, which would change the
			// hash of any non-ASCII text.
			h ^= (b[i] & 0xff);
			// int multiplication wraps modulo 2^32, as FNV-1a expects.
			h *= FNV32_PRIME;
		}
		return h;
	}

	public static long hash64(String s) {
		if (s == null)
			return 0;
		byte[] b = s.getBytes(UTF8);
		long h = FNV64_OFFSET;
		for (int i = 0; i < b.length; i++) {
			h ^= (b[i] & 0xff);
			h *= FNV64_PRIME;
		}
		return h;
	}
}
