package valvadex.sigar;

/**
 * One mounted file system.
 */
public class FileSystem {
}
