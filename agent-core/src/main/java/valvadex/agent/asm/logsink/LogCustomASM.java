/*
 * Reports calls to configured application logging methods. The target list is parsed from
 * hooklog_custom_methods when the instance is created, and reserved registers its classes.
 * transform picks the first entry whose class pattern includes the class, and each matching method
 * with a String argument gets a LogSinkTrace.custom call at entry.
 */
package valvadex.agent.asm.logsink;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Application logging methods named in hooklog_custom_methods: their first String argument goes
 * to LogSinkTrace.custom at entry. Methods without a String argument are left alone.
 */
public class LogCustomASM extends IASM implements Opcodes {
	private static final String TRACE = Type.getInternalName(LogSinkTrace.class);

	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hooklog_custom_methods);

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		HookingSet found = null;
		// The loop stops at the first match, so when several entries match one class only the
		// first entry's method patterns apply.
		for (int i = 0; i < target.size() && found == null; i++) {
			if (target.get(i).classMatch.include(className))
				found = target.get(i);
		}
		if (found == null)
			return cv;
		final HookingSet mset = found;
		return new ClassVisitor(IASM.API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Names that AsmUtil.isSpecial flags, methods without a body and methods the set
				// does not match keep their code.
				if (mv == null || AsmUtil.isSpecial(name) || AsmUtil.isNoBody(access) || !mset.isA(name, desc))
					return mv;
				final int idx = AsmUtil.getStringIdx(access, desc);
				if (idx < 0)
					return mv;
				return new MethodVisitor(IASM.API, mv) {
					@Override
					public void visitCode() {
						super.visitCode();
						// idx is the slot of the first String argument, so the call sees the value
						// as passed, before the body can change that local.
						mv.visitVarInsn(ALOAD, idx);
						mv.visitMethodInsn(INVOKESTATIC, TRACE, "custom", "(Ljava/lang/String;)V", false);
					}
				};
			}
		};
	}
}
