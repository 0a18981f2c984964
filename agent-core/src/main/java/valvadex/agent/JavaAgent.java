/*
 * Entry points for the JVM agent: premain runs at startup and agentmain on late attach. Each keeps
 * the Instrumentation, records how the agent started and whether redefinition is supported, then
 * boots. Only agentmain forwards its options.
 */
package valvadex.agent;

import java.lang.instrument.Instrumentation;

import valvadex.agent.boot.AgentBoot;

public class JavaAgent {

	public static Instrumentation instrumentation;

	public static void agentmain(String options, Instrumentation instrum) throws Exception {

		// Once an Instrumentation is stored, later calls through either entry point are ignored.
		if (instrum == null || instrumentation != null)
			return;

		instrumentation = instrum;
		AgentBoot.agent_main = true;
		AgentBoot.can_redefine = instrum.isRedefineClassesSupported();
		AgentBoot.boot(options);

	}

	public static void premain(String options, Instrumentation instrum) {
		if (instrum == null || instrumentation != null)
			return;

		instrumentation = instrum;
		AgentBoot.pre_main = true;
		AgentBoot.can_redefine = instrum.isRedefineClassesSupported();
		AgentBoot.boot(null);

	}
}
