package valvadex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class CompressUtil {

	/** GZIP of the whole buffer. */
	public static byte[] doZip(byte[] data) {
		if (data == null)
			return null;
		// Starts at half the input plus header room; the buffer grows if needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 32);
		try {
			GZIPOutputStream gz = new GZIPOutputStream(out);
			gz.write(data);
			// close writes the GZIP trailer; without it the output cannot be decompressed.
			gz.close();
		} catch (IOException e) {
			// an in-memory stream does not fail
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
