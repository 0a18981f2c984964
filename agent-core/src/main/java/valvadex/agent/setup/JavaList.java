/*
 * Prints a table of pid and display name for each local JVM the attach API lists, then the current
 * user, java.home and Java version. An optional first argument keeps only JVMs whose display name
 * contains it. JVMs with an empty display name and the JavaKeeper launcher's own JVM are left out.
 */
package valvadex.agent.setup;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.util.List;

import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.SystemUtil;

public class JavaList {
	public static void main(String[] args) {
		String keyword = null;
		if(args.length > 0) {
			keyword = args[0];
		}
		list(keyword);
	}

	private static void list(String desc) {
		System.out.println("");
		System.out.println("  Sample Java Process Utility v1.0");
		System.out.println("  Copyright \u00a9 2016 Example Corp. All rights reserved.");
		System.out.println("");

		System.out.println("    Pid    Application");
		System.out.println("  ------  -------------");

		List<VirtualMachineDescriptor> vmdList = VirtualMachine.list();
		for (VirtualMachineDescriptor vm : vmdList) {
			// JVMs reporting no display name are omitted even when no filter is given.
			if(StringUtil.isEmpty(vm.displayName())) {
				continue;
			}
			
			if (vm.displayName().indexOf("valvadex.agent.setup.JavaKeeper") >= 0)
				continue;
			
			// Case-sensitive substring filter on the display name; with no argument, desc is null
			// and every remaining JVM is printed.
			if(desc != null && vm.displayName().indexOf(desc) < 0) {
				continue;
			}
			// The id is padded to width 6 so it lines up under the "Pid" header.
			System.out.println("  " + StringUtil.lpad(vm.id(), 6) + "  " + vm.displayName());

		}

		System.out.println("  ------  -------------");
		System.out.println("");
		System.out.println(" User: " + SysJMX.getUserName());
		System.out.println(" Java Path: " + System.getProperty("java.home"));
		System.out.println(" Java Version: " + SystemUtil.JAVA_VERSION);
		System.out.println("");
	}
}
