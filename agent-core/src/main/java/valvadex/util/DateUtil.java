package valvadex.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Wall-clock helpers. Texts and day boundaries are in GMT (UTC), as the log lines are labelled.
 */
public class DateUtil {

	private static final long MINUTE_MILLIS = 60 * 1000L;
	public static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
	public static final long DAY_MILLIS = 24 * HOUR_MILLIS;

	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	/**
	 * Use these shared formats only through print, which holds their lock.
	 */
	private static final SimpleDateFormat DATETIME = format("yyyyMMdd HH:mm:ss", GMT);
	private static final SimpleDateFormat TIMESTAMP = format("yyyyMMdd HH:mm:ss.SSS", GMT);
	private static final SimpleDateFormat YYYYMMDD = format("yyyyMMdd", GMT);

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static long now() {
		return currentTime();
	}

	/** Monotonic milliseconds, only for measuring elapsed time. */
	public static long nanoToMillis() {
		// The origin is arbitrary. Compare two readings with each other, never with currentTime.
		return System.nanoTime() / 1000000L;
	}

	public static String datetime(long time) {
		return print(DATETIME, time);
	}

	public static String timestamp() {
		return timestamp(currentTime());
	}

	public static String timestamp(long time) {
		return print(TIMESTAMP, time);
	}

	public static String yyyymmdd() {
		return yyyymmdd(currentTime());
	}

	public static String yyyymmdd(long time) {
		return print(YYYYMMDD, time);
	}

	/** 00:00 GMT of the given day in epoch ms, or 0 when the text is not a valid yyyyMMdd date. */
	public static long yyyymmdd(String yyyyMMdd) {
		try {
			return parseYmd(yyyyMMdd, GMT);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** Day number since the epoch; it changes at 00:00 GMT. */
	public static long getDateUnit() {
		return currentTime() / DAY_MILLIS;
	}

	/**
	 * Index of the 5-minute slot: times 0 to 299999 ms give 0, and 300000 gives 1.
	 */
	public static long getFiveMinUnit(long time) {
		return time / (5 * MINUTE_MILLIS);
	}

	/** The same moment deltaMonths calendar months later (earlier when negative). */
	public static long getMonth(long time, int deltaMonths) {
		Calendar c = Calendar.getInstance(GMT);
		c.setTimeInMillis(time);
		// Calendar clamps the day: the 31st plus one month lands on the last day of a shorter
		// month.
		c.add(Calendar.MONTH, deltaMonths);
		return c.getTimeInMillis();
	}

	static SimpleDateFormat format(String pattern, TimeZone tz) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(tz);
		return f;
	}

	/** SimpleDateFormat is not thread-safe; the shared formats are used under their own lock. */
	static String print(SimpleDateFormat f, long time) {
		synchronized (f) {
			return f.format(new Date(time));
		}
	}

	/** Throws IllegalArgumentException unless the text is exactly 8 digits of a real date. */
	static long parseYmd(String s, TimeZone tz) {
		// Checking for digits first also keeps Integer.parseInt from accepting a sign such as '+'.
		if (s == null || s.length() != 8)
			throw new IllegalArgumentException("not yyyyMMdd: " + s);
		for (int i = 0; i < 8; i++) {
			char ch = s.charAt(i);
			if (ch < '0' || ch > '9')
				throw new IllegalArgumentException("not yyyyMMdd: " + s);
		}
		Calendar c = Calendar.getInstance(tz);
		// clear zeroes the time of day, so the result is exactly 00:00, not the current hour.
		c.clear();
		// Non-lenient, so month 13 or day 31 of a 30-day month throws at getTimeInMillis instead
		// of rolling over.
		c.setLenient(false);
		c.set(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)) - 1,
				Integer.parseInt(s.substring(6, 8)));
		return c.getTimeInMillis();
	}
}
