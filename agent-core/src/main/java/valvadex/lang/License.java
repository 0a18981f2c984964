package valvadex.lang;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * Decodes an access key. The key is the Base64 text of
 * <pre>
 *   long pcode | byte[16, 24 or 32] security_key | int CRC32 of the bytes before it
 * </pre>
 * (big-endian). Any other text is refused with an IllegalArgumentException.
 */
public class License {

	public static class Key {
		public long pcode;
		public byte[] security_key;
	}

	public static Key getKey(String accessKey) {
		if (accessKey == null || accessKey.trim().length() == 0) {
			throw new IllegalArgumentException("access key is empty");
		}
		byte[] b;
		try {
			b = java.util.Base64.getDecoder().decode(accessKey.trim());
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("access key is not Base64 text");
		}
		// 12 is the 8-byte pcode plus the 4-byte CRC, so 28 decoded bytes give a 16-byte key.
		int keyLen = b.length - 12;
		if (keyLen != 16 && keyLen != 24 && keyLen != 32) {
			throw new IllegalArgumentException("access key has a wrong length");
		}
		ByteBuffer buf = ByteBuffer.wrap(b);
		CRC32 crc = new CRC32();
		// The CRC covers the pcode and the key, i.e. everything except the last four bytes.
		crc.update(b, 0, b.length - 4);
		// CRC32 returns 32 unsigned bits in a long. The int cast lets them be compared with the
		// stored signed int.
		if ((int) crc.getValue() != buf.getInt(b.length - 4)) {
			throw new IllegalArgumentException("access key check value does not match");
		}
		Key key = new Key();
		key.pcode = buf.getLong(0);
		// This is checked after the CRC, so a damaged key is reported as a check-value mismatch.
		if (key.pcode <= 0) {
			throw new IllegalArgumentException("access key has no project code");
		}
		key.security_key = new byte[keyLen];
		// Key bytes start at offset 8, right after the pcode.
		System.arraycopy(b, 8, key.security_key, 0, keyLen);
		return key;
	}
}
