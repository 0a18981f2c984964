package valvadex.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

public class FileUtil {

	/** Reads to the end of the stream (or the current jar entry); the stream is left open. */
	public static byte[] readAll(InputStream in) throws IOException {
		if (in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		int n;
		// read on a non-empty buffer returns -1 at the end and never 0, so > 0 is the end test.
		while ((n = in.read(buff)) > 0) {
			out.write(buff, 0, n);
		}
		return out.toByteArray();
	}

	/** Whole file, or null when it cannot be read. */
	public static byte[] readAll(File f) {
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			return readAll(in);
		} catch (Throwable t) {
			return null;
		} finally {
			close(in);
		}
	}

	/** Overwrites the file; a failure is swallowed. */
	public static void save(File f, byte[] data) {
		FileOutputStream out = null;
		try {
			// Opening truncates the file, so a failed write can leave it empty or partly written.
			out = new FileOutputStream(f);
			out.write(data);
		} catch (Throwable t) {
		} finally {
			close(out);
		}
	}

	public static void save(String path, byte[] data) {
		save(new File(path), data);
	}

	/** Returns null, so "pw = FileUtil.close(pw)" also clears the field. */
	public static PrintWriter close(PrintWriter w) {
		if (w != null) {
			try {
				w.close();
			} catch (Throwable t) {
			}
		}
		return null;
	}

	/**
	 * Close errors are ignored, so cleanup in a finally block never hides the first exception.
	 */
	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Throwable t) {
			}
		}
	}
}
