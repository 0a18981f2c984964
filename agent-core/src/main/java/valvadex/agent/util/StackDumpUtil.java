package valvadex.agent.util;

import valvadex.agent.data.DataTextAgent;

/**
 * Turns a stack into at most depth frame hashes; each frame is registered as STACK text under
 * its hash, as BuildPos does for position stacks.
 */
public class StackDumpUtil {

	public static int[] getStack(Throwable t, int depth) {
		if (t == null)
			return null;
		return stack(t.getStackTrace(), depth);
	}

	public static int[] stack(StackTraceElement[] st, int depth) {
		if (st == null)
			return null;
		// depth is clamped to 0..st.length. A negative depth gives an empty array and a large one
		// gives the whole stack.
		int max = Math.max(0, Math.min(st.length, depth));
		int[] out = new int[max];
		for (int i = 0; i < max; i++) {
			// The frame's hashCode is the key its text is registered under.
			out[i] = st[i].hashCode();
			DataTextAgent.STACK.add(out[i], st[i]);
		}
		return out;
	}
}
