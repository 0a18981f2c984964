/*
 * Chooses classes for method debug weaving, and only when hook_method_debug_enabled is set.
 * transform first looks the class up in WeavingHookSet.service and uses that HookingSet if one is
 * found. Otherwise it scans the configured debug patterns. The chosen set goes to DebugMethodCV.
 */
package valvadex.agent.asm;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.asm.weaving.WeavingHookSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class DebugMethodASM extends IASM implements Opcodes {

	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_method_debug_patterns);

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(final ClassVisitor cv, final String className, final ClassDesc classDesc) {
		if (!ConfHook.hook_method_debug_enabled)
			return cv;

		HookingSet hset = WeavingHookSet.service.get(className);
		if (hset != null) {
			return new DebugMethodCV(cv, hset, className);
		}

		// Patterns are tried in list order and the first class match wins, so an earlier pattern
		// shadows any later ones for the same class.
		for (int i = 0; i < target.size(); i++) {
			HookingSet mset = target.get(i);
			if (mset.classMatch.include(className))
				return new DebugMethodCV(cv, mset, className);
		}

		return cv;
	}
}
