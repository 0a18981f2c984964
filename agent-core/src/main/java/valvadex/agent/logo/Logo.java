/*
 * Prints the agent's start-up banner to standard output, with its full version, home directory and
 * process id.
 */
package valvadex.agent.logo;

import valvadex.Version;
import valvadex.util.SysJMX;

public class Logo {

	public static void print() {
		System.out.println("");
		System.out.println("  ==================================================");
		System.out.println("   ValvaDex Java Agent v" + Version.getFullVersion());
		// Home shows "." when the valvadex.home property is unset.
		System.out.println("   home=" + System.getProperty("valvadex.home", ".") + " pid=" + SysJMX.getProcessPID());
		System.out.println("  ==================================================");
		System.out.println("");
	}
}
