/*
 * Records a DEBUG profile step each time a chosen method starts, but only inside a running
 * transaction. DebugMethodCV picks methods that have a body, are neither constructor nor
 * initialiser, and are listed in mset. DebugMethodMV emits the context lookup and the null test at
 * method entry, so the original body runs unchanged after it.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.trace.ProfileUtil;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Adds a DEBUG step naming the method to the running transaction each time a method of mset is
 * entered.
 */
class DebugMethodCV extends ClassVisitor implements Opcodes {
	private HookingSet mset;
	private String className;

	public DebugMethodCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Constructors and static initialisers, methods without a body, and methods not in the set
		// pass through unwoven.
		if (mv == null || AsmUtil.isSpecial(name) || AsmUtil.isNoBody(access) || !mset.isA(name, desc))
			return mv;
		Logger.println("BCI", "debug-method: " + className + "." + name + desc);
		return new DebugMethodMV(access, desc, mv, AsmUtil.makeMethodFullName(className, name, desc));
	}

	/**
	 * ctx = TraceContextManager.getLocalContext(); if (ctx != null) ProfileUtil.debug(ctx, name);
	 */
	static class DebugMethodMV extends LocalVariablesSorter implements Opcodes {
		private static final String MANAGER = Type.getInternalName(TraceContextManager.class);
		private static final String CONTEXT = Type.getDescriptor(TraceContext.class);
		private static final String PROFILE_UTIL = Type.getInternalName(ProfileUtil.class);

		private String fullName;

		DebugMethodMV(int access, String desc, MethodVisitor mv, String fullName) {
			super(IASM.API, access, desc, mv);
			this.fullName = fullName;
		}

		@Override
		public void visitCode() {
			super.visitCode();
			Label none = new Label();
			Label done = new Label();
			// The lookup yields null when no transaction is bound to the current thread; the null
			// branch below skips the call in that case.
			mv.visitMethodInsn(INVOKESTATIC, MANAGER, "getLocalContext", "()" + CONTEXT, false);
			// DUP keeps one copy for debug after IFNULL consumes the other.
			mv.visitInsn(DUP);
			mv.visitJumpInsn(IFNULL, none);
			AsmUtil.PUSH(mv, fullName);
			mv.visitMethodInsn(INVOKESTATIC, PROFILE_UTIL, "debug", "(" + CONTEXT + "Ljava/lang/String;)V", false);
			mv.visitJumpInsn(GOTO, done);
			mv.visitLabel(none);
			// On the null path the remaining copy is popped, so both branches reach done with an
			// empty stack and the method body starts from the state it expects.
			mv.visitInsn(POP);
			mv.visitLabel(done);
		}
	}
}
