/*
 * Writes timestamped agent log lines to a file under the configured log root, optionally with one
 * file per day, and hands file listings and byte ranges of those files back to callers. Every
 * println variant formats its text through build and ends in write, which sends it to the shared
 * PrintWriter pw and skips file output while pw is null. Loading the class registers a
 * configuration observer, opens the file and starts a daemon thread. Every ten seconds that thread
 * deletes expired daily files, closes the writer when the day, the rotation setting or the file
 * itself changes, and reopens it through openFile.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;

import valvadex.Version;
import valvadex.agent.conf.ConfLog;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.value.MapValue;
import valvadex.util.AnsiPrint;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.IClose;
import valvadex.util.StringLongLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class Logger {

	public static String oname;
	/**
	 * Last write time per message id, read and updated by checkOk for interval throttling;
	 * setMax(1000) bounds how many ids it keeps.
	 */
	private static StringLongLinkedMap lastLog = new StringLongLinkedMap()
			.setMax(1000);

	static {

		// Reopens the log when log_root or log_name change in configuration; update returns early
		// when both are unchanged.
		ConfObserver.add("Logger", new Runnable() {
			public void run() {

				Logger.update(ConfLog.log_root, ConfLog.log_name);

			}
		});
		// Static blocks and initializers run in text order, so this call sees logroot and logname
		// still null and always opens the file. The initializers just below then reassign logroot
		// and logname from ConfLog untrimmed, while pw and logfile have no initializer and keep
		// what was opened.
		update(ConfLog.log_root, ConfLog.log_name);
	}

	/**
	 * Shared writer; while it is null, writes reach no file. Readers copy it into a local first
	 * because the log thread may replace it through FileUtil.close at any time.
	 */
	static PrintWriter pw;
	static File logfile;
	private static String logname = ConfLog.log_name;
	private static String logroot = ConfLog.log_root;

	/**
	 * The interval is in seconds; 0 or less turns throttling off, and a throttled call drops the
	 * message entirely.
	 */
	public static void println(String id, int interval, Object message) {
		if (checkOk(id, interval) == false)
			return;
		write(build(id, toString(message)), false);
	}

	/**
	 * The stack trace goes out as a separate write after the toString line, both under the same
	 * throttle check.
	 */
	public static void println(String id, int interval, Throwable t) {
		if (checkOk(id, interval) == false)
			return;
		write(build(id, t.toString()), false);
		write(ThreadUtil.getStackTrace(t), false);
	}

	public static void println(String id, int interval, String message,
			Throwable t) {
		if (checkOk(id, interval) == false)
			return;
		write(build(id, message), false);
		write(ThreadUtil.getStackTrace(t), false);
	}

	private static String toString(Object message) {
		return message == null ? "null" : message.toString();
	}

	/**
	 * Produces "<datetime>(GMT) [oname][id] message", and the oname bracket appears only when
	 * log_oname_enabled. The initial capacity is only a sizing hint.
	 */
	private static String build(String id, String message) {
		StringBuilder sb = new StringBuilder(40 + id.length() + message.length());
		sb.append(DateUtil.datetime(DateUtil.currentTime())).append("(GMT) ");
		if (ConfLog.log_oname_enabled) {
			sb.append("[").append(Logger.oname).append("]");
		}
		sb.append("[").append(id).append("] ").append(message);
		return sb.toString();
	}

	private static String build(String message) {
		StringBuilder sb = new StringBuilder(20 + message.length());
		sb.append(DateUtil.datetime(DateUtil.currentTime())).append("(GMT) ");
		if (ConfLog.log_oname_enabled) {
			sb.append("[").append(Logger.oname).append("] ");
		}
		sb.append(message);
		return sb.toString();
	}

	public static String getCallStack(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		try {
			t.printStackTrace(pw);
			return sw.toString();
		} finally {
			pw.close();
		}
	}

	/**
	 * Ids ignored by configuration never pass. Example: sec 10 and a last write at time 5000 ms
	 * suppress the message until now reaches 15000. A call that passes records now as the new last
	 * time.
	 */
	private static boolean checkOk(String id, int sec) {
		if (ConfLog.isIgnoreLog(id))
			return false;
		if (sec > 0) {
			long last = lastLog.get(id);
			long now = DateUtil.currentTime();
			if (now < last + sec * 1000)
				return false;
			lastLog.put(id, now);
		}
		return true;
	}

	private static void write(String msg, boolean sysout) {
		try {
			PrintWriter out = pw;
			if (out != null) {
				out.println(msg);
				out.flush();
			}
			if (sysout)
				System.out.println(msg);
		} catch (Throwable e) {
			// Any failure closes the writer and stores what FileUtil.close returns; openFile,
			// which the log thread calls every ten seconds, opens a new writer only once pw is
			// null.
			pw = FileUtil.close(pw);
			if (sysout)
				System.out.println(msg);
		}
	}

	/**
	 * Appends msg exactly as given, with no timestamp or line break, and is not throttled.
	 */
	public static void write(String msg) {
		try {
			PrintWriter out = pw;
			if (out != null) {
				out.print(msg);
				out.flush();
			}
		} catch (Throwable e) {
			pw = FileUtil.close(pw);
		}
	}

	/**
	 * Both values are trimmed before comparison, so whitespace-only changes do not reopen the
	 * file. The old writer is closed before openFile, because openFile does nothing while pw is
	 * set.
	 */
	public static void update(String logroot, String logname) {
		logroot = StringUtil.trimEmpty(logroot);
		logname = StringUtil.trimEmpty(logname);
		if (logroot.equals(Logger.logroot) && logname.equals(Logger.logname))
			return;
		Logger.logroot = logroot;
		Logger.logname = logname;
		pw = FileUtil.close(pw);
		try {
			openFile();
		} catch (Throwable t) {
			sysout(t.getMessage());
		}
	}

	/**
	 * Harmless when a writer is already open, since openFile then returns at once; failures are
	 * printed through the throttled sysout.
	 */
	public static void start() {
		try {
			openFile();
		} catch (Throwable t) {
			sysout(t.getMessage());
		}
	}

	/**
	 * An empty or null name falls back to the process id; otherwise StringUtil.truncate shortens
	 * the name with a limit of 10.
	 */
	public static void setProcName(String nm) {
		if (nm == null || nm.length() == 0) {
			oname = Integer.toString(SysJMX.getProcessPID());
			return;
		}
		oname = StringUtil.truncate(nm, 10);
	}

	/**
	 * Synchronized so the observer, start and the log thread cannot open two writers at once; all
	 * work happens only while pw is null.
	 */
	private static synchronized void openFile() throws IOException {
		if (pw == null) {
			if (oname == null) {
				oname = Integer.toString(SysJMX.getProcessPID());
			}
			File root = new File(Logger.logroot);
			if (root.canWrite() == false)
				root.mkdirs();
			// If the directory still is not writable, pw stays null, writes reach no file, and the
			// log thread tries again on its next pass.
			if (root.canWrite() == false)
				return;

			// With rotation on, the name gets a daily suffix, "<logname>-<yyyymmdd>.log", which
			// clearOldLog and getLogFiles later parse.
			if (ConfLog.log_rotation_enabled) {
				File file = new File(root, Logger.logname + "-"
						+ DateUtil.yyyymmdd() + ".log");
				// FileWriter opens in append mode, so reopening the same day's file keeps earlier
				// content and adds a banner below it.
				FileWriter fw = new FileWriter(file, true);
				pw = new PrintWriter(fw);
				logfile = file;
			} else {
				File file = new File(root, Logger.logname + ".log");
				pw = new PrintWriter(new FileWriter(file, true));
				logfile = file;
			}
			pw.println("");
			pw.println("##############################################################");
			pw.println("Open " + logfile.getAbsolutePath());
			pw.println(DateUtil.datetime(DateUtil.currentTime()) + "(GMT)");
			pw.println("ValvaDex Java v" + Version.getFullVersion() + " pid="
					+ Logger.oname);
			pw.println("##############################################################");
			pw.println("");
			pw.flush();
		}
	}

	/**
	 * Remembers the rotation flag and date unit seen when the current file was opened, so that
	 * process can tell when either one has changed.
	 */
	static Thread logThread = new Thread() {
		long last = DateUtil.currentTime();
		long lastDataUnit = DateUtil.getDateUnit();
		boolean lastFileRotation = ConfLog.log_rotation_enabled;

		public void run() {
			// The loop keeps running only while the static field still points at this thread;
			// process errors are swallowed so the thread survives.
			while (logThread == Thread.currentThread()) {
				try {
					process();
				} catch (Throwable e) {
				}
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}
			}
		}

		public synchronized void process() {
			long now = DateUtil.currentTime();
			if (now > last + DateUtil.HOUR_MILLIS) {
				last = now;
				clearOldLog();
			}
			// Closes and forgets the file when the rotation setting flips, the date unit moves on,
			// or the file was deleted; the openFile call below then creates the right file.
			if (lastFileRotation != ConfLog.log_rotation_enabled
					|| lastDataUnit != DateUtil.getDateUnit()
					|| (logfile != null && logfile.exists() == false)) {
				pw = FileUtil.close(pw);
				logfile = null;
				lastFileRotation = ConfLog.log_rotation_enabled;
				lastDataUnit = DateUtil.getDateUnit();
			}
			try {
				openFile();
			} catch (Throwable t) {
				sysout(t.getMessage());
			}
		}
	};

	static {
		logThread.setName("ValvaDex-Log");
		logThread.setDaemon(true);
		logThread.start();
	}

	/**
	 * Runs only with rotation on, a positive keep period and both names set. It deletes the daily
	 * files of just three days, the ones just past the keep period, relying on hourly calls to
	 * catch each day as it ages.
	 */
	protected static void clearOldLog() {
		if (ConfLog.log_rotation_enabled == false) {
			return;
		}
		if (ConfLog.log_keep_days <= 0) {
			return;
		}
		if (StringUtil.isEmpty(Logger.logname)
				|| StringUtil.isEmpty(Logger.logroot)) {
			return;
		}
		long day = DateUtil.DAY_MILLIS;
		// The current time is rounded down to a whole day, then log_keep_days are subtracted. With
		// log_keep_days 7, the loop below checks the files for today minus 10, 9 and 8 days.
		long keep_stime = day * (System.currentTimeMillis() / day)
				- ConfLog.log_keep_days * day;
		long check_stime = keep_stime - 3 * day;
		File root = new File(Logger.logroot);
		for (long time = check_stime; time < keep_stime; time += DateUtil.DAY_MILLIS) {
			try {

				File file = new File(root, Logger.logname + "-"
						+ DateUtil.yyyymmdd(time) + ".log");
				if (file.exists()) {
					file.delete();
					red("delete log: " + file);
				}
			} catch (Throwable t) {
				red("delete log: " + t.toString());
			}
		}
	}

	public static void println(String message) {
		write(build(message), false);
	}

	public static void println(String message, Throwable t) {
		write(build(message), false);
		write(ThreadUtil.getStackTrace(t), false);
	}

	public static void println(String id, String message) {

		message = build(id, message);
		write(message, false);
	}

	public static void print(String id, String message) {
		println(id, message);
	}

	public static void info(String id, String message) {

		message = build(id, message);
		write(message, false);
	}

	/**
	 * Separate logger for one named file, with no link to pw or to rotation. If opening fails, out
	 * stays null and println does nothing.
	 */
	public static class FileLog implements IClose {
		private java.io.PrintWriter out;

		public FileLog(String filename) {
			try {
				// FileWriter without the append flag truncates an existing file.
				this.out = new java.io.PrintWriter(new java.io.FileWriter(
						filename));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void println(String message) {
			if (out == null)
				return;
			out.println(DateUtil.datetime(DateUtil.currentTime()) + " "
					+ message);
			out.flush();
		}

		public void close() {
			FileUtil.close(out);
		}
	}

	static long last_open_error = 0;

	/**
	 * Prints at most one message per 60 seconds across all callers, so repeated open failures
	 * every ten seconds do not flood standard output.
	 */
	private static void sysout(String message) {
		long now = System.currentTimeMillis();
		if (now - last_open_error >= 60 * 1000) {
			last_open_error = now;
			System.out.println(message);
		}
	}

	/**
	 * Maps each dated log file name to its size in bytes, skipping files dated more than a month
	 * ago and stopping at 100 entries; if the directory cannot be listed, the map is empty.
	 */
	public static MapValue getLogFiles() {
		long agoOneMonthTime = DateUtil.getMonth(System.currentTimeMillis(), -1);
		MapValue out = new MapValue();
		String valvadex_prefix = Logger.logname;
		File dir = new File(Logger.logroot);
		File[] files = dir.listFiles();
		if (files == null)
			return out;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory())
				continue;
			String name = files[i].getName();
			if (name.startsWith(valvadex_prefix + "-")) {
				int x = name.lastIndexOf('.');
				if (x < 0)
					continue;
				// Takes the text between "<logname>-" and the last dot and requires it to be eight
				// characters long before DateUtil.yyyymmdd parses it.
				String date = name.substring(valvadex_prefix.length() + 1, x);
				if (date.length() != 8)
					continue;
				if (DateUtil.yyyymmdd(date) < agoOneMonthTime) {
					continue;
				}
				try {
					out.put(files[i].getName(), files[i].length());
				} catch (Exception e) {
				}
				if (out.size() >= 100) {
					return out;
				}
			}
		}
		return out;
	}

	/**
	 * Holds the file offset where text starts and the end position to pass for the following
	 * chunk, which is -1 when no full chunk remains.
	 */
	public static class LogData {
		public LogData(long pre, long next, String text) {
			this.before = pre;
			this.next = next;
			this.text = text;
		}

		public long before;
		public long next;
		public String text;
	}

	/**
	 * Reads up to length bytes that end at endpos, where a negative endpos means the end of the
	 * file. The name must begin with the current logname.
	 */
	public static LogData read(String file, long endpos, long length) {
		if (file == null || length == 0) {
			return null;
		}
		String valvadex_prefix = Logger.logname;
		if (file.startsWith(valvadex_prefix) == false)
			return null;
		// only plain file names inside the log directory may be read
		if (file.indexOf('/') >= 0 || file.indexOf('\\') >= 0)
			return null;

		File dir = new File(Logger.logroot);
		File log = new File(dir, file);
		if (endpos < 0)
			endpos = log.length();
		// Example: for a 1000-byte file, endpos -1 and length 300 give start 700, and endpos 500
		// gives start 200.
		long start = Math.max(0, endpos - length);
		if (log.canRead() == false || log.length() < start)
			return null;
		long available = log.length() - start;
		long readable = Math.min(available, length);
		byte[] buff = new byte[(int) readable];
		RandomAccessFile r = null;
		try {
			r = new RandomAccessFile(log, "r");
			r.seek(start);
			r.read(buff);
			long next = r.getFilePointer();
			// Continuing the example, the pointer after the read at 700 is 1000, and 1300 exceeds
			// the length, so next is -1. After the read at 200 it is 500, so next is 800.
			if (next + length > r.length()) {
				next = -1;
			} else {
				next = next + length;
			}
			return new LogData(start, next, new String(buff));
		} catch (Throwable e) {
			return null;
		} finally {
			FileUtil.close(r);
		}
	}

	/**
	 * Wraps the text in ANSI color codes and writes it only to the log file, with no throttle and
	 * no id.
	 */
	public static void red(String m) {
		println(AnsiPrint.red(m));
	}

	public static void green(String m) {
		println(AnsiPrint.green(m));
	}

	public static void yellow(String m) {
		println(AnsiPrint.yellow(m));
	}

	public static void yellow(String div, String m) {
		println(div, AnsiPrint.yellow(m));
	}
}
