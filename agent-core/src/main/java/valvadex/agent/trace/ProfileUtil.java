/*
 * Adds a message step labelled DEBUG at the context's elapsed time to its profile, and registers
 * the label's hash with DataTextAgent.
 */
package valvadex.agent.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

public class ProfileUtil {

	public static void debug(TraceContext ctx, String log) {
		MessageStep step = new MessageStep();
		step.start_time = ctx.getElapsedTime();
		step.hash = HashUtil.hash("DEBUG");
		step.desc = log;
		DataTextAgent.getInstance().add((byte) 11, step.hash, "DEBUG");
		ctx.profile.add(step);
	}

}
