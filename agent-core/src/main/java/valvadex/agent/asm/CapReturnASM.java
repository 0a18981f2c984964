/*
 * Inserts a return-value capture before each return instruction of the methods chosen by
 * hook_return_patterns. The class selection and the method filter work as in the other pattern
 * hooks: find, then HookCV, then wrap. The visitor in wrap copies the value about to be returned,
 * boxes it, parks it in a fresh local and calls capReturn with it. It then lets the original
 * return instruction run on the untouched value.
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
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Records the value returned by the methods of hook_return_patterns:
 * capReturn(class, method, desc, this, returnValue) before each return.
 */
public class CapReturnASM extends PatternASM {
	private static final String TRACEMAIN = (Configure.PLAY2_ENABLED ? TraceMainAsync.class.getName()
			: TraceMain.class.getName()).replace('.', '/');
	private static final String SIGNATURE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V";

	public CapReturnASM() {
		super(ConfHook.hook_return_patterns, "", "");
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc classDesc) {
		HookingSet mset = find(className, classDesc);
		if (mset == null)
			return cv;
		return new HookCV(cv, mset, className) {
			@Override
			protected MethodVisitor wrap(final int access, final String name, final String desc, MethodVisitor mv) {
				// The return type is needed to box a primitive result before it is handed over as
				// an Object.
				final Type ret = Type.getReturnType(desc);
				return new LocalVariablesSorter(IASM.API, access, desc, mv) {
					// -1 means no local has been allocated yet; the first return allocates it and
					// every later return in the same method reuses the slot.
					private int rtnIdx = -1;

					@Override
					public void visitInsn(int opcode) {
						// The range covers all six return opcodes, void RETURN included; exits by
						// ATHROW are not in it, so a method that throws reports nothing.
						if (opcode >= IRETURN && opcode <= RETURN) {
							// The ASTORE below needs one reference on top of the original value
							// for every opcode in the range, so the boxed copy leaves the real
							// return value beneath it.
							AsmUtil.dupReturnBoxed(mv, ret, opcode);
							if (rtnIdx < 0)
								rtnIdx = newLocal(Type.getType(Object.class));
							// The copy is parked in a local because it must be the last argument,
							// after the four values pushed next.
							mv.visitVarInsn(ASTORE, rtnIdx);
							AsmUtil.PUSH(mv, className.replace('/', '.'));
							AsmUtil.PUSH(mv, name);
							AsmUtil.PUSH(mv, desc);
							AsmUtil.loadThis(mv, AsmUtil.isStatic(access));
							mv.visitVarInsn(ALOAD, rtnIdx);
							mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "capReturn", SIGNATURE, false);
						}
						// The original return instruction runs last, on the value that the copy
						// left in place.
						mv.visitInsn(opcode);
					}
				};
			}
		};
	}
}
