package valvadex.sigar;

/**
 * Usage of one file system (sizes in KB).
 */
public class FileSystemUsage {
	public long total;
	public long free;
	public long avail;
	public long used;
	public long files;
	public long freeFiles;
	public long diskReads;
	public long diskWrites;
	public long diskReadBytes;
	public long diskWriteBytes;
	public double usePercent;
}
