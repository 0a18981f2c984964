/*
 * Tags the pack with the process id, the Java version, the OS name and the agent IP; the IP is
 * turned into a string once, when the class loads.
 */
package valvadex.agent.fastperf;

import valvadex.agent.SecurityMaster;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.IPUtil;
import valvadex.util.SysJMX;
import valvadex.util.SystemUtil;

public class TagProc {
	static String host = IPUtil.toString(SecurityMaster.getInstance().IP);
	static void info(TagCountPack p) {
		p.putTag("pid", SysJMX.getProcessPID());
		p.putTag("java", SystemUtil.JAVA_VERSION);
	    p.putTag("os", SystemUtil.OS_NAME);
	    p.putTag("ip", host);

	}

}
