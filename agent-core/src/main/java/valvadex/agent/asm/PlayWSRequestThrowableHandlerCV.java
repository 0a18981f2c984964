/*
 * Passes every method of the reserved class through unchanged except methods named in its
 * HookingSet. Those are wrapped in PlayWSRequestThrowableHandlerMV, along with their argument
 * types and static flag.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

class PlayWSRequestThrowableHandlerCV extends ClassVisitor implements Opcodes {

	public String className;
	private HookingSet methodSet;

	public PlayWSRequestThrowableHandlerCV(ClassVisitor cv, HookingSet methodSet, String className) {
		super(IASM.API, cv);
		this.className = className;
		this.methodSet = methodSet;
	}

	@Override
	public MethodVisitor visitMethod(int access, String methodName, String desc, String signature,
			String[] exceptions) {

		MethodVisitor mv = super.visitMethod(access, methodName, desc, signature, exceptions);
		// A null visitor means the method was dropped downstream.
		if (mv == null) {
			return mv;
		}

		// The HookingSet decides the match from the method name and descriptor.
		if (methodSet.isA(methodName, desc)) {

			// A special method is left unwrapped even when the set names it.
			if (AsmUtil.isSpecial(methodName)) {
				return mv;
			}
			// The argument types and static flag let the method visitor compute the local slot of
			// each parameter.
			return new PlayWSRequestThrowableHandlerMV(access, desc, mv, Type.getArgumentTypes(desc),
					AsmUtil.isStatic(access), className, methodName, desc);
		}

		return mv;
	}
}
