/*
 * Chooses which classes get TraceHelperExtCV when hook_methods_enabled is on. A class is wrapped
 * with the HookingSet stored for its name in reserved. Failing that, it gets the first set from
 * hook_trace_helper_patterns whose class matcher includes the name.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class TraceHelperASM extends IASM implements Opcodes {

	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_trace_helper_patterns);
	private Map<String, HookingSet> reserved = new HashMap<String, HookingSet>();

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(reserved.keySet());
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hook_methods_enabled) {
			return cv;
		}

		HookingSet mset = reserved.get(className);
		if (mset != null) {
			return new TraceHelperExtCV(cv, mset, className);
		}
		// The first matching pattern set wins, so the order of hook_trace_helper_patterns decides
		// which set applies when several match.
		for (int i = 0; i < target.size(); i++) {
			mset = target.get(i);
			if (mset.classMatch.include(className)) {
				return new TraceHelperExtCV(cv, mset, className);
			}
		}
		return cv;
	}
}
