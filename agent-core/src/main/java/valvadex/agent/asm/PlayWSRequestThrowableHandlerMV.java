/*
 * Prepends a call to TracePlay2.wsOnThrowable at the start of the hooked method. The call receives
 * the method's first parameter declared exactly as java.lang.Throwable, or null when there is no
 * such parameter.
 */
package valvadex.agent.asm;

import valvadex.agent.trace.TracePlay2;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class PlayWSRequestThrowableHandlerMV extends LocalVariablesSorter implements Opcodes {

	private static final String CLASS = TracePlay2.class.getName().replace('.', '/');
	private static final String METHOD = "wsOnThrowable";
	private static final String SIGNATURE = "(Ljava/lang/Throwable;)V";
	private Type[] paramTypes;
	private boolean isStatic;

	public PlayWSRequestThrowableHandlerMV(int access, String desc, MethodVisitor mv, Type[] paramTypes,
			boolean isStatic, String classname, String methodname, String methoddesc) {
		super(IASM.API, access, desc, mv);
		this.paramTypes = paramTypes;
		this.isStatic = isStatic;
	}

	@Override
	public void visitCode() {
		boolean found = false;
		int sidx = isStatic ? 0 : 1;

		// Slots advance by each type's size, and long and double take two. For example, an
		// instance method with descriptor (JLjava/lang/Throwable;)V starts at slot 1, adds 2 for
		// the long, and loads the Throwable from slot 3.
		for (int i = 0; i < paramTypes.length; i++) {
			Type tp = paramTypes[i];
			// Only the exact type java.lang.Throwable matches, so a parameter declared as
			// Exception or a subclass is not picked.
			if ("java/lang/Throwable".equals(tp.getInternalName())) {
				mv.visitVarInsn(ALOAD, sidx);
				found = true;
				break;
			}
			sidx += tp.getSize();
		}
		if (!found) {
			// Pushing null keeps the operand stack matching the (Throwable) signature when no
			// parameter qualifies.
			mv.visitInsn(ACONST_NULL);
		}
		
		mv.visitMethodInsn(INVOKESTATIC, CLASS, METHOD, SIGNATURE, false);
		super.visitCode();
	}
}
