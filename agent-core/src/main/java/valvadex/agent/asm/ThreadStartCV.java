/*
 * Wraps only the instance method start with descriptor ()V in ThreadStartMV and passes every other
 * method through as it came; the constructor only chains to the next visitor.
 */
package valvadex.agent.asm;

import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Applies ThreadStartMV to Thread.start().
 */
class ThreadStartCV extends ClassVisitor implements Opcodes {

	/**
	 * flag: the only caller passes false; it has no effect.
	 */
	public ThreadStartCV(ClassVisitor cv, String className, boolean flag) {
		super(IASM.API, cv);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// A null visitor means a later stage dropped the method, so there is nothing to wrap; a
		// static start is left alone.
		if (mv != null && "start".equals(name) && "()V".equals(desc) && (access & ACC_STATIC) == 0)
			return new ThreadStartMV(access, name, desc, mv);
		return mv;
	}
}
