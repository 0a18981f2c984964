package valvadex.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThreadUtil {

	/** Sleeps; an interrupt only ends the sleep early. Zero or negative does not sleep. */
	public static void sleep(long ms) {
		if (ms <= 0)
			return;
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Waits for a notify on o; an interrupt only ends the wait. */
	public static void wait(Object o) {
		synchronized (o) {
			try {
				// A spurious wakeup also returns here, so callers should recheck their own
				// condition.
				o.wait();
			} catch (InterruptedException e) {
			}
		}
	}

	/** The printStackTrace text. */
	public static String getStackTrace(Throwable t) {
		if (t == null)
			return "null";
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/** Frames from index skip on, one per line. */
	public static String getStackTrace(StackTraceElement[] se, int skip) {
		StringBuilder sb = new StringBuilder();
		// A null array gives "".
		if (se == null)
			return "";
		// A negative skip counts as 0, and a skip past the end gives "".
		for (int i = Math.max(0, skip); i < se.length; i++) {
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(se[i]);
		}
		return sb.toString();
	}

	/** Name for an agent daemon thread, e.g. "ValvaDex-ThreadDump". */
	public static String getName(Thread t) {
		// Uses the class's simple name, not the thread's name. An anonymous subclass has an empty
		// simple name, which gives "ValvaDex-".
		return "ValvaDex-" + t.getClass().getSimpleName();
	}
}
