/*
 * Writes thread dump files on request from a single daemon thread, and lists or returns those
 * files on demand. trigger() gets or starts the singleton thread and wakes it. run() then calls
 * triggerThreadDump, if dumping is enabled and the rate limit allows. That method writes one file
 * under valvadex.home/dump with each live thread's id, name, state, lock and wait figures, CPU ms,
 * any running transaction, and its stack. getDumpFiles reports those files by name and size, and
 * read returns the text of one named file.
 */
package valvadex.agent.counter.meter;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Date;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.FormatUtil;
import valvadex.util.Hexa32;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

public class ThreadDump extends Thread {
	private static ThreadDump instance = null;

	/**
	 * Lazy creation under the class lock ensures only one dump thread is ever started. The daemon
	 * flag keeps it from holding the JVM open at exit.
	 */
	public static final synchronized ThreadDump getInstance() {
		if (instance == null) {
			instance = new ThreadDump();
			instance.setDaemon(true);
			instance.setName(ThreadUtil.getName(instance));
			instance.start();
		}
		return instance;
	}

	/**
	 * The name is the prefix, a dash, the local time as yyyyMMdd-HHmmss and ".wdmp". Two dumps in
	 * the same second get the same name, and FileWriter truncates the earlier file.
	 */
	public static File getDumpFile(File root, String prefix) {
		String date = FormatUtil.print(new Date(), "yyyyMMdd-HHmmss");
		String name = prefix + "-" + date + ".wdmp";
		return new File(root, name);
	}

	/**
	 * Writes one dump file under valvadex.home/dump; any failure is logged and the writer is always
	 * closed.
	 */
	private static void triggerThreadDump() {
		SecurityMaster secu = SecurityMaster.getInstance();
		PrintWriter out = null;
		try {
			File root = new File(System.getProperty("valvadex.home", "."), "dump");
			if (root.exists() == false)
				root.mkdirs();
			File file = getDumpFile(root, "valvadex-" + secu.PCODE + "-" + secu.ONAME);

			out = new PrintWriter(new FileWriter(file));
			out.print("pcode=" + SecurityMaster.getInstance().PCODE);
			out.print(" oid=" + SecurityMaster.getInstance().OID);
			out.println(" oname=" + SecurityMaster.getInstance().ONAME);
			out.println(DateUtil.timestamp(System.currentTimeMillis()));
			final ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
			long[] thread = tmb.getAllThreadIds();
			for (int i = 0; i < thread.length; i++) {
				// A failure on one thread drops only that thread's entry; the loop goes on to the
				// next id.
				try {
					// Stack depth is capped at 500 frames. The result is null for a thread that
					// ended after getAllThreadIds, and such threads are skipped.
					ThreadInfo fo = tmb.getThreadInfo(thread[i], 500);
					if (fo != null) {
						long _id = fo.getThreadId();
						String _name = fo.getThreadName();
						String _stat = fo.getThreadState().toString();
						// Converts nanoseconds to ms. An unsupported reading of -1 becomes 0 by
						// integer division.
						long _cpu = tmb.getThreadCpuTime(thread[i]) / 1000000L;
						out.print(i + " :::thread::: ");
						out.print(_id + " ");
						out.print(_name + " ");
						out.print(_stat + " ");
						if (SystemUtil.IS_JAVA_IBM == false) {
							printThreadInfo(out, fo);
						}
						out.print(_cpu + "cpu");

						TraceContext ctx = TraceContextManager.findThread(_id);
						if (ctx != null) {
							out.print(" :::tx::: " + Hexa32.toString32(ctx.txid) + " ");
							out.print(ctx.service_name + " ");
							out.print(ctx.getElapsedTime() + "ms ");
							// Subtracts the transaction's recorded start_cpu from the thread's
							// current CPU value.
							out.print((_cpu - ctx.start_cpu) + "cpu");
							if (ctx.sql_count > 0) {
								out.print(": sql #" + ctx.sql_count + " " + ctx.sql_time + "ms");
							}
							if (ctx.httpc_count > 0) {
								out.print(": httpc #" + ctx.httpc_count + " " + ctx.httpc_time + "ms");
							}
						}
						out.println("");
						out.println("");
						printStack(out, fo);
						out.println("");
					}
				} catch (Throwable e) {
				}
			}
		} catch (Throwable e) {
			// Covers failures before the loop, such as the directory or file being unusable; the
			// finally block still closes any open writer.
			Logger.println("A212", 10, e.toString());
		} finally {
			FileUtil.close(out);
		}
	}

	private static void printThreadInfo(PrintWriter out, ThreadInfo fo) {
		// The lock part is printed only when another thread owns the lock, since getLockOwnerId is
		// -1 otherwise. Blocked and waited times are -1 when contention monitoring is off, so the
		// time is omitted then.
		if (fo.getLockOwnerId() >= 0) {
			out.print(",locked #" + fo.getLockName() + " owner " + fo.getLockOwnerName());
		}
		out.print(",blked #" + fo.getBlockedCount());
		long t = fo.getBlockedTime();
		if (t >= 0) {
			out.print(" time " + t);
		}
		out.print(",waited #" + fo.getWaitedCount());
		t = fo.getWaitedTime();
		if (t >= 0) {
			out.print(" time " + t);
		}
		out.print(": ");
	}

	private static void printStack(PrintWriter out, ThreadInfo f) {
		StackTraceElement[] se = f.getStackTrace();
		if (se != null) {
			for (int i = 0; i < se.length; i++) {
				if (se[i] != null) {
					out.println("\t" + se[i]);
				}
			}
		}
	}

	/**
	 * Each trigger is handled only after wait returns. Dumps are at least
	 * max(thread_dump_interval, 10000) ms apart; for example, an interval of 5000 still gives
	 * 10000. The 30 s sleep means a notifyAll sent while the thread is not waiting has no effect.
	 */
	public void run() {
		long last_active = 0;
		while (true) {
			synchronized (this) {
				ThreadUtil.wait(this);
			}
			if (Configure.getInstance().thread_dump_enabled) {
				long now = System.currentTimeMillis();
				if (now - last_active > Math.max(Configure.getInstance().thread_dump_interval, 10000L)) {
					last_active = now;
					triggerThreadDump();
				}
			}
			ThreadUtil.sleep(30000);
		}
	}

	/**
	 * Locks on the same instance that run() waits on, so notifyAll can wake it.
	 */
	public static void trigger() {
		Object lock = getInstance();
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Only regular files that start with "valvadex-" and end with ".wdmp" are listed, with at most
	 * 100 entries. A missing directory gives an empty map.
	 */
	public static MapValue getDumpFiles() {
		MapValue out = new MapValue();
		final String valvadex_prefix = "valvadex-";

		File dir = new File(System.getProperty("valvadex.home", "."), "dump");
		File[] files = dir.listFiles();
		int len = files == null ? 0 : files.length;
		for (int i = 0; i < len; i++) {
			if (files[i].isDirectory())
				continue;
			String name = files[i].getName();
			if (name.startsWith(valvadex_prefix) == false)
				continue;
			if (name.endsWith(".wdmp") == false)
				continue;

			try {
				out.put(files[i].getName(), files[i].length());
			} catch (Exception e) {
			}

			if (out.size() >= 100)
				break;
		}
		return out;
	}

	/**
	 * Rejects null, any name without the "valvadex-" prefix, and any name with a path separator,
	 * so only entries directly inside the dump directory can be read. Returns null on any failure.
	 */
	public static String read(String file) {
		if (file == null)
			return null;
		final String valvadex_prefix = "valvadex-";
		if (file.startsWith(valvadex_prefix) == false)
			return null;
		// only plain file names inside the dump directory
		if (file.indexOf('/') >= 0 || file.indexOf('\\') >= 0)
			return null;

		File dir = new File(System.getProperty("valvadex.home", "."), "dump");
		File dump = new File(dir, file);

		if (dump.canRead() == false)
			return null;
		long available = dump.length();
		// At most the first 4 MiB (4194304 bytes) is read, then decoded with the platform default
		// charset.
		long readable = Math.min(available, 4 * 1024 * 1024);

		byte[] buff = new byte[(int) readable];
		RandomAccessFile r = null;
		try {
			r = new RandomAccessFile(dump, "r");
			r.read(buff);
			return new String(buff);
		} catch (Throwable e) {
			return null;
		} finally {
			FileUtil.close(r);
		}
	}

}
