package valvadex.sigar;

/**
 * Usage of one file system (sizes in KB).
 */
public class FileSystemUsage {
}
