/*
 * Decides whether the agent runs in a zone whose name contains kr-central-1 by reading the
 * availability zone from the configured metadata URL, caching a positive answer in static state
 * and retrying a negative one only a limited number of times.
 */
package valvadex.agent.counter.task.csp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import valvadex.agent.Logger;
import valvadex.agent.boot.CloudPlatformHelper;
import valvadex.agent.conf.ConfAgentTags;

public class KicCheck {
	/**
	 * Once true it is returned with no further requests.
	 */
	static boolean KIC_CHECK_RESULT = false;
	/**
	 * The check runs while this is 0 or more, so starting at 5 allows six requests before isKic
	 * just returns false.
	 */
	static int maxTestCount = 5;

	public static boolean isKic() {
		if (KIC_CHECK_RESULT == false && 0 <= maxTestCount) {

			maxTestCount -= 1;
			try {
				String zone = read(new URL(ConfAgentTags.aws_meta_data_url + "placement/availability-zone"), 3000);

				// A failed read returns the current false result and still uses up an attempt.
				if (zone == null) {
					return KIC_CHECK_RESULT;
				}

				if (zone.indexOf("kr-central-1") >= 0) {
					Logger.println("This agent is working in KIC");
					KIC_CHECK_RESULT = true;
				}
			} catch (Throwable e) {
				Logger.println(KicCheck.class.getSimpleName(), e);
			}

		}
		
		return KIC_CHECK_RESULT;
	}

	/**
	 * Returns the whole response body as a string, or null after logging any failure; only the
	 * connect timeout is set, and only when positive.
	 */
	private static String read(URL url, int timeout) {
		HttpURLConnection uc = null;
		try {
			uc = (HttpURLConnection) url.openConnection();
			if (timeout > 0)
				uc.setConnectTimeout(timeout);
			uc.connect();
			InputStream in = uc.getInputStream();

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			byte[] buf = new byte[8192];

			int length = 0;
			while ((length = in.read(buf)) >= 0) {
				out.write(buf, 0, length);
			}

			// Set only after the body has been fully read.
			CloudPlatformHelper.HAS_CHECKED = true;

			return new String(out.toByteArray());
		} catch (SocketTimeoutException e) {
			Logger.println("KIC check fail : " + e);
		} catch (Exception e) {
			Logger.println("KIC check fail : " + e);
		} finally {
			if (uc != null)
				uc.disconnect();
		}
		Logger.println("KIC check fail : unknown");
		return null;

	}
}
