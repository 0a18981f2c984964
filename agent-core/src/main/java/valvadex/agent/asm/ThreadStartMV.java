/*
 * Method visitor that, before the wrapped method's original body, loads this and calls
 * TraceFutureTask.startThread(Thread).
 */
package valvadex.agent.asm;

import valvadex.agent.trace.TraceFutureTask;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class ThreadStartMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACEFUTURE = TraceFutureTask.class.getName().replace('.', '/');

	private static final String START_METHOD = "startThread";
	private static final String START_SIGNATURE = "(Ljava/lang/Thread;)V";

	public ThreadStartMV(int access, String name, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
	}

	@Override
	public void visitCode() {
		mv.visitVarInsn(ALOAD, 0);
		mv.visitMethodInsn(INVOKESTATIC, TRACEFUTURE, START_METHOD, START_SIGNATURE, false);
		// The call is emitted ahead of the forwarded code, so it runs on every entry; the receiver
		// in slot 0 must be a Thread.
		mv.visitCode();
	}

}
