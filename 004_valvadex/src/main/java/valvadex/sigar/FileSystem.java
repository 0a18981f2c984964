package valvadex.sigar;

/**
 * One mounted file system.
 */
public class FileSystem {
	public String dirName;
	public String devName;
	public String typeName;
	public String sysTypeName;
	public int type;
}
