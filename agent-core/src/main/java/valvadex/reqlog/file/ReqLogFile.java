/*
 * Keeps one daily request-log file open for appending under the configured base directory and
 * deletes dated files older than the keep period. The daemon thread started by getInstance first
 * waits, if a mount-check path is configured, until that path exists. It then loops every 100 ms,
 * reopening the writer when none is open or the day number changes, and runs clean every 3 hours
 * when cleaning is enabled. The current writer is exposed through the package-visible field out,
 * which ReqLogThread reads to write lines.
 */
package valvadex.reqlog.file;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import valvadex.agent.Logger;
import valvadex.reqlog.ReqLogConf;
import valvadex.util.AnsiPrint;
import valvadex.util.DateUtil;
import valvadex.util.DateUtilGmt9;
import valvadex.util.FileUtil;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class ReqLogFile extends Thread {
	private static ReqLogFile instance;

	/**
	 * Synchronized so only one instance is created; the first call also names the thread, marks it
	 * daemon and starts it.
	 */
	public static synchronized ReqLogFile getInstance() {
		if (instance == null) {
			instance = new ReqLogFile();
			instance.setName("valvadex-reqlogfile");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	boolean bRun = true;
	PrintWriter out;
	/**
	 * Day number from dateTime for the file now open; each loop compares it with the current day
	 * to detect rollover.
	 */
	private long curOutDate;

	public void run() {

		if (StringUtil.isNotEmpty(ReqLogConf.reqlog_mount_check)) {
			//wait remote disk mount
			long last_log = 0;
			// Polls every 10 s; last_log starts at 0, so the first miss is logged at once and
			// later ones at most once per hour.
			while (!(new File(ReqLogConf.reqlog_mount_check)).exists()) {
				long now = System.currentTimeMillis();
				if (now - last_log > DateUtil.HOUR_MILLIS) {
					last_log = now;
					Logger.println("Warning!! reqlog mount check fail: " + ReqLogConf.reqlog_mount_check);
				}
				ThreadUtil.sleep(10000);
			}
		}
		// 10800000 ms is 3 hours; lastCheck starts at now, so the first clean runs no sooner than
		// 3 hours after start.
		long checkInterval = 10800000;
		long lastCheck = System.currentTimeMillis();
		while (bRun) {
			long now = System.currentTimeMillis();
			if (out == null || curOutDate != dateTime(now)) {
				reopen(now);
				if (out == null) {
					Logger.println("reqlog logfile open fail, try again after 120sec");
					// When open failed, out stays null and the next attempt comes after a 2-minute
					// pause.
					ThreadUtil.sleep(2 * 60 * 1000);
				}
			}
			if (ReqLogConf.reqlog_clean_enabled && now - lastCheck > checkInterval) {
				lastCheck = now;
				clean();
			}
			ThreadUtil.sleep(100);
		}
	}

	private void clean() {
		File base = new File(ReqLogConf.reqlog_base);
		if (base.exists() == false) {
			return;
		}
		// createNewFile succeeds only if the lock file did not already exist, so a run is skipped
		// while another holds it; the finally block removes it.
		File lock = new File(base, "lock");
		try {
			if (lock.createNewFile() == false) {
				return;
			}
		} catch (Exception e) {
			return;
		}
		Logger.println("ReqLog clean start");
		try {
			long now = System.currentTimeMillis();
			long delta = DateUtil.DAY_MILLIS * ReqLogConf.reqlog_keep_date;
			// A keep count below 1 makes delta smaller than a day, so nothing is deleted.
			if (delta < DateUtil.DAY_MILLIS) {
				return;
			}
			File[] children = base.listFiles();
			for (int i = 0; i < children.length; i++) {
				File f = children[i];
				// Names are expected to end in an 8-character yyyyMMdd; a name whose tail fails to
				// parse throws and is skipped by the empty catch.
				if (f.getName().startsWith(".") || f.getName().length() < 10) {
					continue;
				}
				try {
					int len = f.getName().length();
					String yyyyMMdd = f.getName().substring(len - 8);
					long ftime = DateUtilGmt9.yyyymmdd(yyyyMMdd);
					// A file is deleted once the start time of its day is older than now minus the
					// keep period.
					if (now - delta > ftime) {
						f.delete();
						Logger.println(AnsiPrint.yellow("ReqLog delete " + f.getName()));
					}
				} catch (Exception ignore) {
				}
			} //for
		} catch (Throwable e) {
			Logger.println("ReqLog", e.toString());
		} finally {
			lock.delete();
		}
		Logger.println("ReqLog clean done");
	}

	private void reopen(long time) {
		// The new writer is stored before the old one is closed; if open fails, out becomes null
		// and run retries.
		PrintWriter old = out;
		this.curOutDate = dateTime(time);
		this.out = open(time);
		FileUtil.close(old);
	}

	private static long timeZoneDelta = 9 * DateUtil.HOUR_MILLIS;

	/**
	 * Shifts by 9 hours before dividing, so the day number changes 9 hours after each UTC
	 * midnight; for example 15 h past a UTC midnight becomes 24 h and counts as the next day.
	 */
	private static long dateTime(long tm) {
		return ((tm + timeZoneDelta) / DateUtil.DAY_MILLIS);
	}

	private PrintWriter open(long time) {
		String fileName = ReqLogConf.reqlog_file + "." + DateUtilGmt9.yyyymmdd(time);

		File base = new File(ReqLogConf.reqlog_base);
		base.mkdirs();
		File file = new File(base, fileName);

		try {
			// Append mode lets a restart on the same day continue the existing file instead of
			// truncating it.
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file, true), ReqLogConf.reqlog_file_buffer_size));
			Logger.println("reqlog file open: " + file);
			return pw;
		} catch (Exception e) {
			Logger.println("reqlog file open fail: " + e);
		}
		return null;
	}
}
