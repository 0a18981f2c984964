/*
 * Wraps the whole body of each matched method in a catch-all handler that reports the escaping
 * Throwable with the method's full name and then rethrows it. transform selects methods through
 * PatternASM.find while hook_methods_enabled is on. MethodErrorMV marks the start of the body in
 * visitCode. In visitMaxs, which comes after the last instruction, it appends the handler, so the
 * handler's range covers every original instruction.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceMain;
import valvadex.agent.trace.TraceMainAsync;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Reports an exception leaving a method of hook_method_error_patterns/supers/interfaces with
 * methodError(name, thr), then rethrows it.
 */
public class MethodErrorASM extends PatternASM {
	/**
	 * In Play 2 mode the call goes to the async tracer class instead. The choice is fixed when
	 * this class is initialised.
	 */
	private static final String TRACEMAIN = (Configure.PLAY2_ENABLED ? TraceMainAsync.class.getName()
			: TraceMain.class.getName()).replace('.', '/');

	public MethodErrorASM() {
		super(ConfHook.hook_method_error_patterns, ConfHook.hook_method_error_supers,
				ConfHook.hook_method_error_interfaces);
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
				return new MethodErrorMV(access, desc, mv, fullName(name, desc));
			}
		};
	}

	static class MethodErrorMV extends LocalVariablesSorter {
		private Label start = new Label();
		private String fullName;

		MethodErrorMV(int access, String desc, MethodVisitor mv, String fullName) {
			super(IASM.API, access, desc, mv);
			this.fullName = fullName;
		}

		@Override
		public void visitCode() {
			super.visitCode();
			mv.visitLabel(start);
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			Label handler = new Label();
			// A null type catches every Throwable. The range start..handler spans the whole
			// original body and ends where the handler begins, so the handler's own ATHROW is not
			// caught again.
			mv.visitTryCatchBlock(start, handler, handler, null);
			mv.visitLabel(handler);
			// thr -> thr, name, thr -> methodError(name, thr) -> throw thr
			mv.visitInsn(DUP);
			AsmUtil.PUSH(mv, fullName);
			mv.visitInsn(SWAP);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "methodError", "(Ljava/lang/String;Ljava/lang/Throwable;)V",
					false);
			mv.visitInsn(ATHROW);
			// The extra slots leave room for the handler's stack, which holds at most three values
			// (thr, name, thr) before the call.
			mv.visitMaxs(maxStack + 4, maxLocals);
		}
	}
}
