/*
 * Wraps AES in ECB mode without padding to encrypt and decrypt byte arrays, and adds a repeating
 * XOR mask in hide. BLOCK, taken from conf.cypher_level / 8, is both the key length and the
 * padding unit. When BLOCK is 0, every method returns its input unchanged. The public constructor
 * fits the key to BLOCK bytes and builds both ciphers from it. dummy passes data through unchanged
 * for hide, decrypt and encrypt.
 */
package valvadex.agent;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import valvadex.io.DataOutputX;
import valvadex.util.Base64;

public class Cypher {

	private Cipher enc;
	private Cipher dec;

	private byte[] xor_key;

	private final int BLOCK;

	private Configure conf = Configure.getInstance();

	private Cypher() {
		// For example, a cypher_level of 128 gives BLOCK 16.
		BLOCK = conf.cypher_level / 8;
	}


	public Cypher(byte[] cypher_key, int xor_key) {
		this();
		try {
			if (BLOCK == 0) {
				return;
			}
			cypher_key = padding(cypher_key);
			SecretKey secretKey = new SecretKeySpec(cypher_key, "AES");
			enc = Cipher.getInstance("AES/ECB/NoPadding");
			enc.init(Cipher.ENCRYPT_MODE, secretKey);

			dec = Cipher.getInstance("AES/ECB/NoPadding");
			dec.init(Cipher.DECRYPT_MODE, secretKey);

			// The int mask becomes its byte form through DataOutputX.toBytes, and hide uses those
			// bytes cyclically.
			this.xor_key = DataOutputX.toBytes(xor_key);
		} catch (Exception e) {
		}

	}

	public byte[] decrypt(byte[] data, int offset, int len) {
		try {
			if (BLOCK == 0) {
				return data;
			}

			// With NoPadding, a length that is not a multiple of the AES block size raises an
			// exception here, which is returned as null.
			return dec.doFinal(data, offset, len);
		} catch (Exception e) {
			return null;
		}
	}

	public byte[] encrypt(byte[] data) {
		if (BLOCK == 0) {
			return data;
		}
		int len = data.length;
		// Zero-pads up to the next multiple of BLOCK, so 20 bytes with BLOCK 16 become 32. decrypt
		// returns the padding too, so the caller must keep the original length.
		int remainder = len % BLOCK;
		byte[] outb = null;
		if (remainder == 0) {
			outb = data;
		} else {
			outb = new byte[(len / BLOCK + 1) * BLOCK];
			DataOutputX.set(outb, 0, data);
		}
		try {

			return enc.doFinal(outb);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Applies no padding, so data must already be a whole number of blocks.
	 */
	public byte[] encryptBlock(byte[] data) {
		try {
			if (BLOCK == 0) {
				return data;
			}
			return enc.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Short keys are zero-filled and long ones cut to BLOCK bytes, so a 3-byte key with BLOCK 16
	 * becomes those 3 bytes followed by 13 zeros.
	 */
	private byte[] padding(byte[] src) {
		if (src.length == BLOCK) {
			return src;
		}
		byte[] dest = new byte[BLOCK];
		if (src.length > BLOCK) {
			System.arraycopy(src, 0, dest, 0, BLOCK);
		} else {
			System.arraycopy(src, 0, dest, 0, src.length);
		}

		return dest;
	}

	//xor_cypher
	public byte[] hide(byte[] b) {
		if (BLOCK == 0) {
			return b;
		}
		int i = 0;
		int j = 0;
		// XORs in place while cycling through the mask bytes. With a 4-byte mask, the fifth byte
		// uses mask byte 0 again, and a second call restores the input.
		for (; i < b.length; i++) {
			b[i] ^= xor_key[j];
			j = (j + 1) % xor_key.length;
		}
		return b;
	}

	public static Cypher dummy = new Cypher() {
		public byte[] hide(byte[] b) {
			return b;
		}

		public byte[] decrypt(byte[] data, int offset, int len) {
			return data;
		}

		public byte[] encrypt(byte[] data) {
			return data;
		}

	};

	/**
	 * Decodes a fixed Base64 string, decrypts it with key "abc" and mask 100, and prints the
	 * result.
	 */
	public static void main(String[] args) throws Exception {
		String x = "eVbgQpyPuBXBKB/mn9wcgLcCbXB5zCcFDss9Arx/ijS3Am1wecwnBQ7LPQK8f4o03nU43P1p6Omvec0s82HEQ/e73qaIPhU5+baZO4XZBns=";
		byte[] nn = Base64.decode(x);
		Cypher cp = new Cypher("abc".getBytes(), 100);
		nn = cp.decrypt(nn, 0, nn.length);
		System.out.println(new String(nn));

	}
}
