package example.plugin;

import java.util.Arrays;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

/**
 * A user hook, built into target/example-plugin.jar, whose manifest names it for HttpServiceStart
 * and TraceHelperStart: it adds a PLUGIN step to the transaction.
 */
public class StepPlugin {
	private static final int PLUGIN = HashUtil.hash("PLUGIN");
	static {
		// Registers the text for the hash once, at class load, before any step uses it.
		DataTextAgent.MESSAGE.add(PLUGIN, "PLUGIN");
	}

	public void process(TraceContext ctx, Object req, Object res) {
		step(ctx, "http start " + ctx.service_name);
	}

	public void process(TraceContext ctx, HookArgs hook) {
		// Arrays.toString prints null args as "null".
		step(ctx, "helper " + hook.methodName + " " + Arrays.toString(hook.args));
	}

	private static void step(TraceContext ctx, String desc) {
		MessageStep step = new MessageStep();
		step.start_time = ctx.getElapsedTime();
		step.hash = PLUGIN;
		step.desc = desc;
		ctx.profile.add(step);
	}
}
