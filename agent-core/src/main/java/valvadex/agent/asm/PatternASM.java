package valvadex.agent.asm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * A hook whose targets come from configuration: fixed classes first, then the class patterns, then
 * the direct super class, then the directly declared interfaces. The first match supplies the
 * method set. Settings are read once, when the hook is built.
 */
abstract class PatternASM extends IASM implements Opcodes {
	protected Map<String, HookingSet> exact = new HashMap<String, HookingSet>();
	protected List<HookingSet> target;
	protected Map<String, HookingSet> supers;
	protected Map<String, HookingSet> interfaces;

	/**
	 * Each setting string is parsed once, here. A later change to the configuration does not reach
	 * this instance.
	 */
	PatternASM(String patterns, String supers, String interfaces) {
		this.target = HookingSet.getHookingMethodSet(patterns);
		this.supers = HookingSet.getHookingClassMethodSet(supers);
		this.interfaces = HookingSet.getHookingClassMethodSet(interfaces);
	}

	@Override
	public void reserved(ReservedSet classSet) {
		// Class names are reserved along with the patterns, and interfaces through addInterface.
		// Super class names are not reserved at all.
		classSet.addClass(exact.keySet());
		classSet.addClass(target);
		Iterator<String> it = interfaces.keySet().iterator();
		while (it.hasNext()) {
			classSet.addInterface(it.next());
		}
	}

	/**
	 * Returns null when no rule matches. A class found in exact never reaches the patterns.
	 */
	protected HookingSet find(String className, ClassDesc classDesc) {
		HookingSet mset = exact.get(className);
		if (mset != null)
			return mset;
		for (int i = 0; i < target.size(); i++) {
			mset = target.get(i);
			if (mset.classMatch.include(className))
				return mset;
		}
		if (classDesc.superName != null) {
			mset = supers.get(classDesc.superName);
			if (mset != null)
				return mset;
		}
		// Only the interfaces the class declares itself count, taken in declaration order.
		if (interfaces.size() > 0 && classDesc.interfaces != null) {
			for (int i = 0; i < classDesc.interfaces.length; i++) {
				mset = interfaces.get(classDesc.interfaces[i]);
				if (mset != null)
					return mset;
			}
		}
		return null;
	}
}
