/*
 * Main of the attach tool, run inside AttachAgent's isolated loader. It sets valvadex.home to this
 * jar's directory and valvadex.pid to the current process id, prints the logo, and requires a
 * target pid argument. It then prints environment details, refuses to run on Java 1.5, and blocks
 * until Configure finishes loading. process() finds the target among local JVMs, attaches, loads
 * this jar into it as an agent unless an agent marker property is already set, and detaches in
 * every case.
 */
package valvadex.agent.setup;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.File;
import java.util.List;
import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.agent.logo.Logo;
import valvadex.org.json.JSONObject;
import valvadex.util.JarUtil;
import valvadex.util.SysJMX;
import valvadex.util.SystemUtil;

public class InternalMain {

	/**
	 * valvadex.home and valvadex.pid are set before Logo.print and the configuration load.
	 */
	public static void main(String[] args) throws Exception {
		String AGENT_HOME = JarUtil.getJarLocation(InternalMain.class);
		System.setProperty("valvadex.home", AGENT_HOME);
		
		System.setProperty("valvadex.pid", Integer.toString(SysJMX.getProcessPID()));
		Logo.print();

		// Without an argument only usage is printed; configuration is not loaded.
		if (args.length < 1) {
			usage();
			return;
		}
		
		String target_pid = args[0];

		System.out.println("Admin: " + SysJMX.getUserName());
		System.out.println("PID: " + SysJMX.getProcessPID());
		System.out.println("Java Path: " + System.getProperty("java.home"));
		System.out.println("Java Version: " + SystemUtil.JAVA_VERSION);
		System.out.println("");

		if (SystemUtil.IS_JAVA_1_5) {
			System.out.println("The AttachAgent doesn't work on JDK 1.5");
			return;
		}

		Configure conf = Configure.getInstance();
		conf.waitForInit();

		process(target_pid);
	}

	static void process(String target_pid) throws Exception {
		String tracerFileName = JarUtil.getJarFileName(InternalMain.class);
		File tracerjar = new File(tracerFileName);

		List<VirtualMachineDescriptor> vmdList = VirtualMachine.list();
		for (int i = 0; i < vmdList.size(); i++) {
			VirtualMachineDescriptor vmd = vmdList.get(i);
			String id = vmd.id();
			String desc = vmd.displayName();
			// Exact string comparison against the attach id, so "0123" does not match a JVM listed
			// as "123".
			if (id.equals(target_pid) == false) {
				continue;
			}
			
			VirtualMachine vm = VirtualMachine.attach(id);
			try {
				Properties vmProp = vm.getSystemProperties();
				// Either property on the target counts as an agent already present, and nothing is
				// loaded.
				if (vmProp.containsKey("valvadex.enabled") || vmProp.containsKey("valvadex.home")) {
					System.out.println("AttachAgent Fail already agent attached :  [" + id + "] " + desc);
					return;
				}

				// The agent argument is the JSON text of this object, carrying
				// valvadex.attach=true.
				JSONObject opt = new JSONObject();
				opt.put("valvadex.attach", true);

				vm.loadAgent(tracerjar.getAbsolutePath(), opt.toString());

				System.out.println("AttachAgent Success :  [" + id + "] " + desc);
			} finally {
				vm.detach();
			}
			// Stops after the first JVM with a matching id; the failure message below prints only
			// when none matched.
			return;
		}
		System.out.println("AttachAgent Fail : Unknown process " + target_pid);
	}

	private static void usage() {
		System.out.println("java -classpath  " + JarUtil.getJarFileName(InternalMain.class)
				+ " valvadex.agent.setup.AttachAgent [target pid]");
	}
}
