/*
 * Inserts, at the very start of the hooked method's body, a static call to TracePlay2.handleError
 * with the method's first two reference arguments. For an instance method those sit in slots 1 and
 * 2, after the receiver. For a static method they sit in slots 0 and 1.
 */
package valvadex.agent.asm;

import valvadex.agent.trace.TracePlay2;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class Play2ExceptionHandlerMV extends LocalVariablesSorter implements Opcodes {

	
	private static final String CLASS = TracePlay2.class.getName().replace('.', '/');
	private static final String METHOD = "handleError";
	private static final String SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";
	

	private boolean isStatic;

	public Play2ExceptionHandlerMV(int access, String desc, MethodVisitor mv, Type[] paramTypes, boolean isStatic,
			String classname, String methodname, String methoddesc) {
		super(IASM.API, access, desc, mv);
		this.isStatic = isStatic;
	}

	@Override
	public void visitCode() {
		// Slot 0 holds the receiver unless the method is static, so the argument slots start one
		// later for instance methods.
		int sidx = isStatic ? 0 : 1;
		mv.visitVarInsn(ALOAD, sidx);
		mv.visitVarInsn(ALOAD, sidx+1);
		mv.visitMethodInsn(INVOKESTATIC, CLASS, METHOD, SIGNATURE, false);

		// The hook is emitted before the original body, so handleError runs before any of the
		// method's own instructions.
		super.visitCode();
	}
}
