package valvadex.util;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;

/**
 * Process and thread figures from java.lang.management. Figures a JVM does not offer read as 0.
 * The com.sun.management extensions (allocated bytes, process CPU) are only touched through the
 * nested holders, which are loaded after a check that the JVM has them.
 */
public class SysJMX {

	private static final ThreadMXBean threadMX = ManagementFactory.getThreadMXBean();
	/**
	 * These initializers read threadMX, so they must stay declared after it.
	 */
	private static final boolean threadCpu = initThreadCpu();
	private static final boolean threadAlloc = initThreadAlloc();
	private static final boolean processCpu = initProcessCpu();

	private static int pid = -2;
	private static String hostName;

	private static boolean initThreadCpu() {
		try {
			if (threadMX.isThreadCpuTimeSupported() == false)
				return false;
			if (threadMX.isThreadCpuTimeEnabled() == false)
				threadMX.setThreadCpuTimeEnabled(true);
			// Reread so the flag reflects what the JVM actually applied.
			return threadMX.isThreadCpuTimeEnabled();
		} catch (Throwable t) {
			return false;
		}
	}

	private static boolean initThreadAlloc() {
		try {
			// Checking the class by name first means a JVM without it fails here and is caught,
			// before SunThread is loaded and would fail to link.
			Class.forName("com.sun.management.ThreadMXBean");
			return SunThread.init();
		} catch (Throwable t) {
			return false;
		}
	}

	private static boolean initProcessCpu() {
		try {
			Class.forName("com.sun.management.OperatingSystemMXBean");
			return SunOS.init();
		} catch (Throwable t) {
			return false;
		}
	}

	/** CPU time of the current thread in milliseconds. */
	public static long getCurrentThreadCPU() {
		if (threadCpu == false)
			return 0;
		try {
			long ns = threadMX.getCurrentThreadCpuTime();
			// A negative time means CPU time is not available, and it reads as 0.
			return ns < 0 ? 0 : ns / 1000000L;
		} catch (Throwable t) {
			return 0;
		}
	}

	/** CPU time of a live thread in milliseconds. */
	public static long getThreadCPU(long threadId) {
		if (threadCpu == false)
			return 0;
		try {
			// A thread that is not alive gives -1, which reads as 0.
			long ns = threadMX.getThreadCpuTime(threadId);
			return ns < 0 ? 0 : ns / 1000000L;
		} catch (Throwable t) {
			return 0;
		}
	}

	/** Bytes allocated so far by the current thread. */
	public static long getCurrentThreadAllocBytes() {
		return getThreadAllocBytes(Thread.currentThread().getId());
	}

	public static long getThreadAllocBytes(long threadId) {
		if (threadAlloc == false)
			return 0;
		try {
			long b = SunThread.bean.getThreadAllocatedBytes(threadId);
			return b < 0 ? 0 : b;
		} catch (Throwable t) {
			return 0;
		}
	}

	public static boolean isProcessCPU() {
		return processCpu;
	}

	/** CPU time of the whole process in nanoseconds. */
	public static long getProcessCPUnano() {
		// Returns nanoseconds, unlike the thread CPU methods, which return milliseconds.
		if (processCpu == false)
			return 0;
		try {
			long ns = SunOS.bean.getProcessCpuTime();
			return ns < 0 ? 0 : ns;
		} catch (Throwable t) {
			return 0;
		}
	}

	/** The process id from the runtime name "pid@host"; -1 when it cannot be read. */
	public static synchronized int getProcessPID() {
		// -2 means not read yet. A failed read leaves -1, so the read is not retried.
		if (pid == -2) {
			pid = -1;
			try {
				String name = ManagementFactory.getRuntimeMXBean().getName();
				int x = name.indexOf('@');
				// "12345@host" gives 12345. A name without '@' is parsed whole, and a non-numeric
				// name leaves -1.
				pid = Integer.parseInt(x < 0 ? name : name.substring(0, x));
			} catch (Throwable t) {
			}
		}
		return pid;
	}

	public static synchronized String getHostName() {
		if (hostName == null) {
			try {
				hostName = InetAddress.getLocalHost().getHostName();
			} catch (Throwable t) {
				// Falls back to the host part of "pid@host". The result is cached, so later calls
				// skip the lookup.
				String name = ManagementFactory.getRuntimeMXBean().getName();
				int x = name.indexOf('@');
				hostName = x < 0 ? "unknown" : name.substring(x + 1);
			}
		}
		return hostName;
	}

	public static String getUserName() {
		return System.getProperty("user.name");
	}

	/** JVM start time in epoch milliseconds. */
	public static long getStartTime() {
		RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
		return rt.getStartTime();
	}

	private static class SunThread {
		/**
		 * Assigned before the support checks, so it can be set while threadAlloc is false. Readers
		 * check threadAlloc first.
		 */
		static com.sun.management.ThreadMXBean bean;

		static boolean init() {
			ThreadMXBean b = ManagementFactory.getThreadMXBean();
			if ((b instanceof com.sun.management.ThreadMXBean) == false)
				return false;
			bean = (com.sun.management.ThreadMXBean) b;
			if (bean.isThreadAllocatedMemorySupported() == false)
				return false;
			if (bean.isThreadAllocatedMemoryEnabled() == false)
				bean.setThreadAllocatedMemoryEnabled(true);
			return bean.isThreadAllocatedMemoryEnabled();
		}
	}

	private static class SunOS {
		static com.sun.management.OperatingSystemMXBean bean;

		static boolean init() {
			Object b = ManagementFactory.getOperatingSystemMXBean();
			if ((b instanceof com.sun.management.OperatingSystemMXBean) == false)
				return false;
			bean = (com.sun.management.OperatingSystemMXBean) b;
			// Process CPU counts as available only when the first reading is not negative.
			return bean.getProcessCpuTime() >= 0;
		}
	}
}
