package valvadex.util;

import java.net.InetAddress;

/**
 * IPv4 text, 4 bytes and int; the int is big-endian (1.2.3.4 is 0x01020304), as
 * DataInputX.toInt reads the bytes.
 */
public class IPUtil {

	/** Always 4 bytes; 0.0.0.0 for anything that is not a dotted IPv4 address. */
	public static byte[] toBytes(String ip) {
		byte[] b = new byte[4];
		if (ip == null)
			return b;
		int part = 0;
		int value = -1;
		// Runs one step past the end with a virtual '.', so the last octet is stored like the
		// others.
		for (int i = 0, n = ip.length(); i <= n; i++) {
			char ch = i < n ? ip.charAt(i) : '.';
			if (ch >= '0' && ch <= '9') {
				// value -1 means no digit yet, so a leading dot or two dots in a row fail.
				value = (value < 0 ? 0 : value * 10) + (ch - '0');
				if (value > 255)
					return new byte[4];
			} else if (ch == '.' && value >= 0 && part < 4) {
				b[part++] = (byte) value;
				value = -1;
			} else {
				return new byte[4];
			}
		}
		// Fewer than four octets, as in 1.2.3, give all zeros.
		return part == 4 ? b : new byte[4];
	}

	public static int toInt(String ip) {
		byte[] b = toBytes(ip);
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	public static String toString(int ip) {
		// Using >>> and & 0xff prints high octets as positive numbers: 0xFF000001 gives 255.0.0.1.
		return ((ip >>> 24) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
	}

	/** Dotted text for 4 bytes, the standard text form for IPv6 (16 bytes), "" otherwise. */
	public static String toString(byte[] ip) {
		if (ip == null)
			return null;
		if (ip.length == 4) {
			return (ip[0] & 0xff) + "." + (ip[1] & 0xff) + "." + (ip[2] & 0xff) + "." + (ip[3] & 0xff);
		}
		try {
			return InetAddress.getByAddress(ip).getHostAddress();
		} catch (Exception e) {
			return "";
		}
	}
}
