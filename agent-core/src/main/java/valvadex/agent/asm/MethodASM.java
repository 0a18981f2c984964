/*
 * Turns matched methods into method steps through MethodMV. transform does nothing when
 * hook_methods_enabled is off or the class is ignored; otherwise PatternASM.find supplies the
 * method set. The HookCV subclass narrows the accepted methods by access flag and name prefix,
 * logs each method it weaves and wraps it.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Method steps for hook_method_patterns/supers/interfaces, filtered by the
 * hook_method_access_* flags, the ignored name prefixes (getters and setters by default) and the
 * ignored classes.
 */
public class MethodASM extends PatternASM {

	public MethodASM() {
		super(ConfHook.hook_method_patterns, ConfHook.hook_method_supers, ConfHook.hook_method_interfaces);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc classDesc) {
		if (!ConfHook.hook_methods_enabled || ConfHook.isIgnoreMethodClass(className))
			return cv;
		HookingSet mset = find(className, classDesc);
		if (mset == null)
			return cv;
		return new HookCV(cv, mset, className) {
			@Override
			protected boolean accept(int access, String name, String desc) {
				// A method is woven only if the base HookCV test passes and both extra filters
				// agree. For example, a public method whose name prefix is configured as ignored
				// is rejected even when public methods are enabled.
				return super.accept(access, name, desc) && isAccessEnabled(access)
						&& !ConfHook.isIgnoreMethodPrefix(name);
			}

			@Override
			protected MethodVisitor wrap(int access, String name, String desc, MethodVisitor mv) {
				Logger.println("BCI", "method: " + className + "." + name + desc);
				return new MethodMV(access, desc, mv, fullName(name, desc));
			}
		};
	}

	/**
	 * Flags are tested in the order public, private, protected. A method with none of them is
	 * package-private, and the _none_ flag decides for it.
	 */
	private static boolean isAccessEnabled(int access) {
		if ((access & ACC_PUBLIC) != 0)
			return ConfHook.hook_method_access_public_enabled;
		if ((access & ACC_PRIVATE) != 0)
			return ConfHook.hook_method_access_private_enabled;
		if ((access & ACC_PROTECTED) != 0)
			return ConfHook.hook_method_access_protected_enabled;
		return ConfHook.hook_method_access_none_enabled;
	}
}
