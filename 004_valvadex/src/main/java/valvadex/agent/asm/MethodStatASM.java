package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfMethodStat;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Method steps for the methods chosen by ConfMethodStat (hook_method_stat_patterns/supers/
 * interfaces), measured like MethodASM's.
 */
public class MethodStatASM extends PatternASM {

	public MethodStatASM() {
		super(ConfMethodStat.hook_method_stat_patterns, ConfMethodStat.hook_method_stat_supers,
				ConfMethodStat.hook_method_stat_interfaces);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc classDesc) {
		if (!ConfHook.hook_methods_enabled)
			return cv;
		HookingSet mset = find(className, classDesc);
		if (mset == null)
			return cv;
		return new HookCV(cv, mset, className) {
			@Override
			protected MethodVisitor wrap(int access, String name, String desc, MethodVisitor mv) {
				Logger.println("BCI", "method-stat: " + className + "." + name + desc);
				return new MethodMV(access, desc, mv, fullName(name, desc));
			}
		};
	}
}
