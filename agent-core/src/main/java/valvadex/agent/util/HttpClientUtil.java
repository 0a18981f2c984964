/*
 * Opens a connection, applies one timeout to both connect and read, checks the status code, and
 * reads the whole body into memory before decoding it. The input stream and connection are
 * released in finally, however the call ends.
 */
package valvadex.agent.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import valvadex.util.FileUtil;

/**
 * Plain HTTP GET for metadata endpoints; any failure or non-2xx answer gives null.
 */
public class HttpClientUtil {

	public static String read(String url, int timeoutMs) {
		try {
			return read(new URL(url), timeoutMs);
		} catch (Throwable t) {
			return null;
		}
	}

	public static String read(URL url, int timeoutMs) {
		HttpURLConnection uc = null;
		InputStream in = null;
		try {
			uc = (HttpURLConnection) url.openConnection();
			// Zero or a negative value keeps the connection's default timeouts.
			if (timeoutMs > 0) {
				uc.setConnectTimeout(timeoutMs);
				uc.setReadTimeout(timeoutMs);
			}
			int code = uc.getResponseCode();
			if (code < 200 || code >= 300)
				return null;
			in = uc.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) >= 0) {
				out.write(buf, 0, n);
			}
			// Decoded as UTF-8, whatever charset the response declares.
			return new String(out.toByteArray(), "UTF-8");
		} catch (Throwable t) {
			return null;
		} finally {
			FileUtil.close(in);
			if (uc != null)
				uc.disconnect();
		}
	}
}
