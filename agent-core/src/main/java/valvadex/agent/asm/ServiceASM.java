/*
 * Wraps service classes in ServiceCV when service hooking is enabled. The HookingSet it passes
 * comes from the first source that matches. Weaving-provided sets are tried first, then configured
 * class patterns, then the direct superclass, then each declared interface.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.asm.weaving.WeavingHookSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class ServiceASM extends IASM implements Opcodes {

	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_service_patterns);
	private HashMap<String, HookingSet> supers = HookingSet.getHookingClassMethodSet(ConfHook.hook_service_supers);
	private HashMap<String, HookingSet> interfaces = HookingSet
			.getHookingClassMethodSet(ConfHook.hook_service_interfaces);

	@Override
	public void reserved(ReservedSet classSet) {
		// Only the pattern targets are reserved. Classes matched by superclass or interface are
		// not added, so ReservedSet.include does not count them.
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hook_serivce_enabled) {
			return cv;
		}
		
		// A WeavingHookSet entry for this exact class takes precedence over every configured rule.
		HookingSet hset = WeavingHookSet.service.get(className);
		if (hset != null) {
			return new ServiceCV(cv, hset, className);
		}

		for (int i = 0; i < target.size(); i++) {
			HookingSet mset = target.get(i);
			if (mset.classMatch.include(className)) {
				return new ServiceCV(cv, mset, className);
			}
		}
		// The lookup uses the direct superclass only, so a class further down the hierarchy does
		// not match by ancestry.
		HookingSet mset = supers.get(classDesc.superName);
		if (mset != null) {
			return new ServiceCV(cv, mset, className);
		}
		// The first listed interface with a configured set decides which methods are hooked, and
		// later interfaces are ignored.
		if (interfaces.size() > 0 && classDesc.interfaces != null) {
			for (int i = 0; i < classDesc.interfaces.length; i++) {
				mset = interfaces.get(classDesc.interfaces[i]);
				if (mset != null) {
					return new ServiceCV(cv, mset, className);
				}
			}

		}

		return cv;
	}

}
