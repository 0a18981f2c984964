/*
 * Attaches a hashed call stack to SQL, HTTP-call and method steps whose text contains a configured
 * keyword, remembering matched keys in three sets capped at 1000 so repeat steps skip the keyword
 * scan. A config hash of zero disables a kind, and a changed hash empties that kind's set.
 */
package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SqlStepX;
import valvadex.util.IntLinkedSet;

public class BuildPos {

	private static Configure conf = Configure.getInstance();
	private static IntLinkedSet sqlPos = new IntLinkedSet().setMax(1000);
	private static IntLinkedSet methodPos = new IntLinkedSet().setMax(1000);
	private static IntLinkedSet httpcPos = new IntLinkedSet().setMax(1000);

	private static int position_sql_hash = 0;
	private static int position_method_hash = 0;
	private static int position_httpc_hash = 0;

	static {
		// Seeded from config so the observer's first run clears nothing unless the hashes really
		// changed.
		position_httpc_hash = conf._profile_position_httpc_hash;
		position_sql_hash = conf._profile_position_sql_hash;
		position_method_hash = conf._profile_position_method_hash;

		ConfObserver.add("BuildPos", new Runnable() {
			public void run() {
				if (conf._profile_position_httpc_hash != position_httpc_hash) {
					position_httpc_hash = conf._profile_position_httpc_hash;
					httpcPos.clear();
				}
				if (conf._profile_position_sql_hash != position_sql_hash) {
					position_sql_hash = conf._profile_position_sql_hash;
					sqlPos.clear();
				}
				if (conf._profile_position_method_hash != position_method_hash) {
					position_method_hash = conf._profile_position_method_hash;
					methodPos.clear();
				}
			}
		});
	}

	public static void profileSqlPos(SqlStepX step, String sql) {
		if (conf._profile_position_sql_hash == 0 || sql == null)
			return;
		// A remembered hash gets its stack without rescanning keywords.
		if (sqlPos.contains(step.hash)) {
			step.stack = buildPosStack();
			return;
		}

		String[] words = conf.profile_position_sql;
		// The first keyword found as a substring wins; later keywords are not checked.
		for (int x = 0; x < words.length; x++) {
			if (sql.indexOf(words[x]) >= 0) {
				step.stack = buildPosStack();
				sqlPos.put(step.hash);
				return;
			}
		}
	}

	public static void profileHttpcPos(HttpcStepX step, String httpc) {
		if (conf._profile_position_httpc_hash == 0 || httpc == null)
			return;
		// HTTP calls are keyed by step.url rather than a step hash.
		if (httpcPos.contains(step.url)) {
			step.stack = buildPosStack();
			return;
		}

		String[] words = conf.profile_position_httpc;
		for (int x = 0; x < words.length; x++) {
			if (httpc.indexOf(words[x]) >= 0) {
				step.stack = buildPosStack();
				httpcPos.put(step.url);
				return;
			}
		}

	}

	public static void profileMethodPos(MethodStepX step, String methodName) {
		if (conf._profile_position_method_hash == 0 || methodName == null)
			return;
		if (methodPos.contains(step.hash)) {
			step.stack = buildPosStack();
			return;
		}

		String[] words = conf.profile_position_method;
		for (int x = 0; x < words.length; x++) {
			if (methodName.indexOf(words[x]) >= 0) {
				step.stack = buildPosStack();
				methodPos.put(step.hash);
				return;
			}
		}
	}

	private static int[] buildPosStack() {
		// Skips the frames of getStackTrace, buildPosStack and the profile method, so the stack
		// starts at the instrumented caller.
		int skip = 3;
		StackTraceElement[] se = Thread.currentThread().getStackTrace();
		// E.g. 20 frames and depth 5 give min(17, 5) = 5 entries from frames 3 to 7; a stack of 6
		// frames gives 3.
		int max = Math.min(se.length - skip, conf.profile_position_depth);
		int[] stack = new int[max];
		for (int i = 0, j = skip; i < max; i++, j++) {
			stack[i] = se[j].hashCode();
			// Each frame is registered with DataTextAgent.STACK under its hash, so the step itself
			// carries only ints.
			DataTextAgent.STACK.add(stack[i], se[j]);
		}
		return stack;
	}
}
