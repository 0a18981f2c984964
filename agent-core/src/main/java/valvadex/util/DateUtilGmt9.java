package valvadex.util;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Dates in the fixed GMT+9 zone (no daylight saving).
 */
public class DateUtilGmt9 {

	private static final TimeZone GMT9 = TimeZone.getTimeZone("GMT+09:00");
	/**
	 * Shares DateUtil.print's lock, so concurrent callers never use this format at once.
	 */
	private static final SimpleDateFormat YYYYMMDD = DateUtil.format("yyyyMMdd", GMT9);

	public static String yyyymmdd(long time) {
		return DateUtil.print(YYYYMMDD, time);
	}

	/** 00:00 GMT+9 of the given day in epoch ms; throws IllegalArgumentException on bad text. */
	public static long yyyymmdd(String yyyyMMdd) {
		// Unlike DateUtil.yyyymmdd, bad text throws here instead of giving 0.
		return DateUtil.parseYmd(yyyyMMdd, GMT9);
	}
}
