/*
 * Holds a parameter key loaded from paramkey.txt in the directory named by the valvadex.home
 * system property, and uses it to check keys typed by users and to XOR-mask byte arrays. Until
 * reload runs, key and keyHash hold the built-in default. encrypt and decrypt also fold each plain
 * byte into a caller's BYTE checksum, so both sides can compare the results.
 */
package valvadex.agent;

import java.io.File;
import java.io.UnsupportedEncodingException;

import valvadex.lang.ref.BYTE;
import valvadex.util.CompareUtil;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;

public class ParamSecurity {

	private static long lasttime = -1;
	public static void reload(){
		String home = System.getProperty("valvadex.home", ".");
		File f = new File(home , "paramkey.txt");
		// A missing file reports lastModified 0 and an existing one never reports -1, so the first
		// call always proceeds. Later calls return until the file's timestamp changes.
		if (f.lastModified() == lasttime)
			return;
		if (f.exists() == false) {
			// With no key file, a fresh six-character key is generated and saved, so later loads
			// read it back.
			byte[] b = getKey();
			FileUtil.save(f, b);
			lasttime = f.lastModified();
			key = b;
			keyHash = HashUtil.hash(key);
		} else {
			lasttime = f.lastModified();
			byte[] b = FileUtil.readAll(f);
			if (b != null) {
				try {
					// The file content is trimmed and taken as UTF-8 bytes; an empty or unreadable
					// result falls back to the default key.
					b = toBytes(new String(b).trim());
				} catch (Exception e) {
				}
			}
			if (b == null || b.length == 0) {
				key = toBytes("VALVADEX");
			} else {
				key = b;
			}
			keyHash = HashUtil.hash(key);
		}
	}

	private static byte[] toBytes(String key) {
		try {
			return key.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return key.getBytes();
		}
	}

	private static byte[] getKey() {
		String s = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 6; i++) {
			// Each character comes from reducing KeyGen.next to an index into s.
			int x = Math.abs((int) KeyGen.next()) % s.length();
			sb.append(s.charAt(x));
		}
		return toBytes(sb.toString());
	}

	private static byte[] key = "VALVADEX".getBytes();
	/**
	 * Public hash of the current key, computed again every time reload replaces the key.
	 */
	public static int keyHash = HashUtil.hash(key);

	/**
	 * Null or blank input fails; otherwise the trimmed UTF-8 bytes must equal the key bytes
	 * exactly.
	 */
	public static boolean isSafe(String userInputKey) {
		if (userInputKey == null)
			return false;
		userInputKey = userInputKey.trim();
		if (userInputKey.length() == 0)
			return false;
		try {
			return CompareUtil.equals(key, userInputKey.getBytes("UTF-8"));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Changes b in place. Each byte is first XORed into crc, then XORed with the key byte at i
	 * modulo the key length, so with an 8-byte key, index 9 uses key[1].
	 */
	public static byte[] encrypt(byte[] b, BYTE crc) {
		int i = 0;
		int j = 0;
		while (i < b.length) {
			crc.value ^= b[i];
			b[i] = (byte) (b[i] ^ key[j]);
			i++;
			j = (j + 1) % key.length;
		}
		return b;
	}

	/**
	 * Reverses encrypt with the caller's dkey, XORing the recovered bytes into crc. dkey must not
	 * be empty when b has bytes, or the modulo throws ArithmeticException.
	 */
	public static byte[] decrypt(byte[] b, BYTE crc, byte[] dkey) {
		int i = 0;
		int j = 0;
		while (i < b.length) {
			b[i] = (byte) (b[i] ^ dkey[j]);
			crc.value ^= b[i];
			i++;
			j = (j + 1) % dkey.length;
		}
		return b;
	}

	public static void main(String[] args) {
		String s = "A112fda12fafa34";
		BYTE c1 = new BYTE();
		byte[] b = ParamSecurity.encrypt(s.getBytes(), c1);
		BYTE c2 = new BYTE();
		System.out.println(new String(decrypt(b, c2, "valvadex".getBytes())));
		System.out.println("VALVADEX".getBytes().length);

		System.out.println(c1.value == c2.value);
	}
}
