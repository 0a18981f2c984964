package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Counts the entries into the methods of hook_custom_open_patterns for the leak check of custom resources
 * (customOpen(name) at entry). Constructors count too, since opening is often done there.
 */
public class CustomLeakOpenASM extends PatternASM {

	public CustomLeakOpenASM() {
		super(ConfHook.hook_custom_open_patterns, "", "");
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		HookingSet mset = find(className, classDesc);
		if (mset == null)
			return cv;
		return new HookCV(cv, mset, className) {
			@Override
			protected boolean accept(int access, String name, String desc) {
				// Only the static initialiser is left out, so constructors are counted as well as
				// ordinary methods.
				return !"<clinit>".equals(name) && mset.isA(name, desc);
			}

			@Override
			protected MethodVisitor wrap(int access, String name, String desc, MethodVisitor mv) {
				return new CustomLeakOpenMV(access, desc, mv, fullName(name, desc));
			}
		};
	}
}
