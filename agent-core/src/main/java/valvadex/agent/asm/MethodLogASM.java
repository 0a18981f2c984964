/*
 * Inserts a log call at the start of every method that PatternASM.find selects, while
 * hook_methods_enabled is on. The full name is computed once, during weaving, and embedded as a
 * string constant. At run time each entry only pushes that constant and calls TraceMain.log;
 * returns and exceptions are not touched.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Writes an "MLOG" line with the method name to the agent log each time a method of
 * hook_mlog_patterns/supers/interfaces is entered (TraceMain.log).
 */
public class MethodLogASM extends PatternASM {
	private static final String TRACEMAIN = TraceMain.class.getName().replace('.', '/');

	public MethodLogASM() {
		super(ConfHook.hook_mlog_patterns, ConfHook.hook_mlog_supers, ConfHook.hook_mlog_interfaces);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hook_methods_enabled)
			return cv;
		HookingSet mset = find(className, classDesc);
		if (mset == null)
			return cv;
		return new HookCV(cv, mset, className) {
			@Override
			protected MethodVisitor wrap(int access, String name, String desc, MethodVisitor mv) {
				final String fullName = fullName(name, desc);
				return new MethodVisitor(IASM.API, mv) {
					@Override
					public void visitCode() {
						// Placed after super.visitCode, so the log call runs before any of the
						// method's own code.
						super.visitCode();
						AsmUtil.PUSH(mv, fullName);
						mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "log", "(Ljava/lang/String;)V", false);
					}
				};
			}
		};
	}
}
