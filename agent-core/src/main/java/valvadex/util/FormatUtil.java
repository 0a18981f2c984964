package valvadex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FormatUtil {

	/** Formats in the local time zone. */
	public static String print(Date d, String pattern) {
		// A new format per call, so threads need no lock.
		return new SimpleDateFormat(pattern).format(d);
	}
}
