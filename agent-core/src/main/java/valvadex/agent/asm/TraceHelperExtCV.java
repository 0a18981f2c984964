/*
 * Wraps each method that the class's HookingSet accepts by name and descriptor in a
 * TraceHelperExtMV. The wrapper receives the argument types and whether the method is static.
 * Methods for which AsmUtil.isInitMethod is true are left as they are.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

class TraceHelperExtCV extends ClassVisitor implements Opcodes {

	private HookingSet mset;

	public String className;

	public TraceHelperExtCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	public MethodVisitor visitMethod(int access, String methodName, String desc, String signature,
			String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, methodName, desc, signature, exceptions);
		// A null visitor means the downstream visitor dropped this method, so there is nothing to
		// wrap.
		if (mv == null)
			return null;

		if (!mset.isA(methodName, desc))
			return mv;
		if (AsmUtil.isInitMethod(methodName))
			return mv;

		// Logs each hooked method as class.name followed by its descriptor.
		Logger.println("A101", 10, "tracehelper: " + className + "." + methodName + desc);
		return new TraceHelperExtMV(access, desc, mv, Type.getArgumentTypes(desc), (access & Opcodes.ACC_STATIC) != 0,
				className, methodName, desc);
	}

}
