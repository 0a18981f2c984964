/*
 * Prepends a call to TraceMain.exception to a configured exception-handler method. The call
 * receives the first parameter whose declared type is Exception, Throwable or a configured
 * exception class. When none qualifies it receives null, and the outcome is logged either way.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class SpringExceptionHandlerMV extends LocalVariablesSorter implements Opcodes {

	private static final String CLASS = TraceMain.class.getName().replace('.', '/');
	private static final String METHOD = "exception";
	private static final String SIGNATURE = "(Ljava/lang/Throwable;)V";
	private Type[] paramTypes;
	private boolean isStatic;
	private String classname;
	private String methodname;
	private String desc;

	public SpringExceptionHandlerMV(int access, String desc, MethodVisitor mv, Type[] paramTypes, boolean isStatic,
			String classname, String methodname, String methoddesc) {
		super(IASM.API, access, desc, mv);
		this.paramTypes = paramTypes;
		this.isStatic = isStatic;
		this.classname = classname;
		this.methodname = methodname;
		this.desc = desc;
	}

	@Override
	public void visitCode() {
		boolean found = false;
		int sidx = isStatic ? 0 : 1;

		// Slots start after the receiver and grow by each type's size. For example, an instance
		// method (Ljavax/servlet/http/HttpServletRequest;Ljava/lang/Object;Ljava/lang/Exception;)
		// skips slots 1 and 2 and loads slot 3.
		for (int i = 0; i < paramTypes.length; i++) {
			Type tp = paramTypes[i];
			// The match is on exact internal names, so a subclass of Exception qualifies only when
			// it is listed in hook_exception_classes.
			if ("java/lang/Exception".equals(tp.getInternalName()) || "java/lang/Throwable".equals(tp.getInternalName())
					|| ConfHook.hook_exception_classes.contains(tp.getInternalName())) {
				mv.visitVarInsn(ALOAD, sidx);
				found = true;
				break;
			}
			sidx += tp.getSize();
		}

		// The log runs at instrumentation time, once for each transformed method, and shows
		// whether an exception parameter was found.
		Logger.println("ASM", "exception handler " + classname + "." + methodname + desc + (found ? " ok" : " fail"));

		if (!found) {
			// Pushing null keeps the call's (Throwable) stack shape valid when no parameter
			// qualifies.
			mv.visitInsn(ACONST_NULL);
		}

		mv.visitMethodInsn(INVOKESTATIC, CLASS, METHOD, SIGNATURE, false);

		super.visitCode();
	}
}
