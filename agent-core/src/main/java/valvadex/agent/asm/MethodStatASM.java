/*
 * Weaves statistics calls into the methods that PatternASM.find selects from ConfMethodStat's
 * patterns, supers and interfaces, while hook_methods_enabled is on. Each wrapped method's full
 * name is registered with TxMethod at weave time, and only the resulting hash is embedded in the
 * bytecode. MethodStatMV brackets the body with StatMethod.start and StatMethod.end through
 * StartEndMV's onStart, onReturn and onThrow.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxMethod;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfMethodStat;
import valvadex.agent.stat.StatMethod;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * Method statistics for the methods chosen by ConfMethodStat (hook_method_stat_patterns/supers/
 * interfaces): stat = StatMethod.start(hash); StatMethod.end(stat, thr) at every exit.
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
				// Unlike MethodMV, only the hash reaches the woven bytecode; the name text is
				// passed only to TxMethod.addMethodName.
				return new MethodStatMV(access, desc, mv, TxMethod.addMethodName(fullName(name, desc)));
			}
		};
	}

	static class MethodStatMV extends StartEndMV {
		private static final String STAT = Type.getInternalName(StatMethod.class);
		private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";
		private int hash;

		MethodStatMV(int access, String desc, MethodVisitor mv, int hash) {
			super(access, desc, mv);
			this.hash = hash;
		}

		@Override
		protected void onStart() {
			AsmUtil.PUSH(mv, hash);
			// start(int) returns an Object that onReturn and onThrow later load from statIdx and
			// pass to end.
			mv.visitMethodInsn(INVOKESTATIC, STAT, "start", "(I)Ljava/lang/Object;", false);
		}

		@Override
		protected void onReturn(int opcode) {
			mv.visitVarInsn(ALOAD, statIdx);
			// A normal exit passes null as the Throwable; onThrow passes the exception held in
			// errIdx instead, so end can tell the two cases apart.
			mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, STAT, "end", END_SIGNATURE, false);
		}

		@Override
		protected void onThrow(int errIdx) {
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitVarInsn(ALOAD, errIdx);
			mv.visitMethodInsn(INVOKESTATIC, STAT, "end", END_SIGNATURE, false);
		}
	}
}
