/*
 * Builds the ISigar source of host and process metrics. create() returns the shared no-op dummy
 * when sigar is disabled in ConfSysMon, when no loader is available, or when anything throws.
 * Otherwise deployLib first copies every jar entry whose name starts with "lib3" into a "lib3"
 * directory beside the agent jar. LoaderManager is then asked for a loader under the same name,
 * and SigarMain is instantiated through it by reflection. The dummy answers each query with a
 * fresh empty value object or a zero-length array, so callers get no native data but can keep
 * polling.
 */
package valvadex.agent.proxy;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.sigar.Cpu;
import valvadex.sigar.CpuPerc;
import valvadex.sigar.FileSystem;
import valvadex.sigar.FileSystemUsage;
import valvadex.sigar.Mem;
import valvadex.sigar.NetInterfaceConfig;
import valvadex.sigar.NetInterfaceStat;
import valvadex.sigar.NetStat;
import valvadex.sigar.ProcCpu;
import valvadex.sigar.ProcMem;
import valvadex.sigar.Swap;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.StopWatch;
import valvadex.util.SystemUtil;

public class SigarFactory {
	private static final String SIGAR = "valvadex.xtra.sigar.SigarMain";
	
	/**
	 * Shared fallback: isOk() is false, pid and fd counts are 0, and getError() returns null
	 * rather than a message.
	 */
	public final static ISigar dummy = new ISigar() {

		@Override
		public boolean isOk() {
			return false;
		}

		@Override
		public String getError() {
			return null;
		}

		@Override
		public long getPid() {
			return 0;
		}

		@Override
		public long getProcFd(long pid) {
			return 0;
		}

		@Override
		public ProcCpu getProcCpu(long pid) {
			return new ProcCpu();
		}

		@Override
		public ProcMem getProcMem(long pid) {
			return new ProcMem();
		}

		@Override
		public CpuPerc getCpuPerc() {
			return new CpuPerc();
		}

		@Override
		public CpuPerc[] getCpuPercList() {
			return new CpuPerc[0];
		}

		@Override
		public Cpu getCpu() {
			return new Cpu();
		}

		@Override
		public Cpu[] getCpuList() {
			return new Cpu[0];
		}

		@Override
		public Mem getMem() {
			return new Mem();
		}

		@Override
		public NetStat getNetStat() {
			return new NetStat();
		}

		@Override
		public Swap getSwap() {
			return new Swap();
		}

		@Override
		public FileSystem[] getFileSystemList() {
			return new FileSystem[0];
		}

		@Override
		public FileSystemUsage getFileSystemUsage(String dir) {
			return new FileSystemUsage();
		}

		@Override
		public String[] getNetInterfaceList() {
			return new String[0];
		}

		@Override
		public NetInterfaceConfig getNetInterfaceConfig(String name) {
			return new NetInterfaceConfig();
		}

		@Override
		public NetInterfaceStat getNetInterfaceStat(String name) {
			return new NetInterfaceStat();
		}
	};
	
	public static ISigar create() {
		// When disabled, nothing is extracted to disk and no loader is created.
		if (ConfSysMon.sigar_enabled == false)
			return dummy;

		try {
			// Extraction runs before the loader lookup, so the library files are on disk before a
			// loader under the same name is requested.
			deployLib("lib3");
			ClassLoader loader = LoaderManager.getSigarLoader("lib3");
			if (loader == null)
				return dummy;

			// Initialize flag true runs SigarMain's static initializers inside the new loader; a
			// LinkageError or any other Throwable from them is caught below and yields the dummy.
			Class c = Class.forName(SIGAR, true, loader);
			return (ISigar) c.newInstance();
		} catch (Throwable e) {
			e.printStackTrace();
			Logger.println("A141", 10, "fail to create", e);
		}
		return dummy;
	}
	private static void deployLib(String libname) {
		StopWatch sw = new StopWatch();
		// Check whether the library is already installed
		final String thisJarPath = JarUtil.getThisJarName(SigarFactory.class);
		String location = new File(thisJarPath).getParent();

		File base = new File(location, libname);

		// The ".done" marker is written last, so a partially extracted directory is extracted again.
		if (new File(base, libname + ".done").exists()) {
			Logger.println("SysCpu", "[" + libname + "] is alread installed");
			return;
		}
		// These permission calls are skipped on Java 1.5 and any failure from them is ignored;
		// setWritable and setExecutable only change an existing path, so they have no effect
		// before the directory is created.
		if (SystemUtil.IS_JAVA_1_5 == false) {
			try {
				base.setWritable(true);
				base.setExecutable(true);
			} catch (Throwable th) {
			}
		}
		base.mkdirs();

		JarFile jarFile = null;
		try {
			jarFile = new JarFile(thisJarPath);
			Enumeration<JarEntry> en = jarFile.entries();
			while (en.hasMoreElements()) {
				JarEntry ent = en.nextElement();
				// Prefix test on the full entry name, so every entry whose path begins with the
				// library name is taken.
				if (ent.getName().startsWith(libname) == false)
					continue;
				if (ent.isDirectory())
					continue;

				// Flattens the entry path to its last segment, so "lib3/a/b.so" is saved as
				// base/"b.so"; two entries with the same file name end up in one file, the later
				// one replacing the earlier.
				String justFileName = ent.getName().substring(ent.getName().lastIndexOf("/") + 1);

				InputStream input = null;
				try {
					input = jarFile.getInputStream(ent);
					byte[] b = FileUtil.readAll(input);
					FileUtil.save(new File(base, justFileName), b);
				} finally {
					FileUtil.close(input);
				}
			}
			// Reached only if every entry was copied; an exception skips the marker, so the next
			// call extracts everything again.
			FileUtil.save(new File(base, libname + ".done"), new byte[0]);
		} catch (Exception e) {
			Logger.println("A143", 10, e);
		} finally {
			FileUtil.close(jarFile);
		}
		Logger.println("A144", 10, "[" + libname + "] is just installed " + sw.getTime() + " ms");
	}
}
