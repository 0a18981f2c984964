/*
 * Declares the native Sigar library's reads for the agent: process figures taken by pid, host-wide
 * CPU, memory, swap and network figures, and file-system and network-interface figures looked up
 * by a directory or an interface name.
 */
package valvadex.agent.proxy;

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

/**
 * Host and process figures read through the native Sigar library.
 */
public interface ISigar {
	public boolean isOk();

	public String getError();

	public long getPid();

	public long getProcFd(long pid);

	public ProcCpu getProcCpu(long pid);

	public ProcMem getProcMem(long pid);

	public CpuPerc getCpuPerc();

	public CpuPerc[] getCpuPercList();

	public Cpu getCpu();

	public Cpu[] getCpuList();

	public Mem getMem();

	public NetStat getNetStat();

	public Swap getSwap();

	public FileSystem[] getFileSystemList();

	public FileSystemUsage getFileSystemUsage(String dir);

	/**
	 * The names returned here are the ones that getNetInterfaceConfig and getNetInterfaceStat
	 * take.
	 */
	public String[] getNetInterfaceList();

	public NetInterfaceConfig getNetInterfaceConfig(String name);

	public NetInterfaceStat getNetInterfaceStat(String name);
}
