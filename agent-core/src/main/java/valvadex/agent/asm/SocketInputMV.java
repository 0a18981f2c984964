/*
 * Wraps each return of a socket input-stream getter so that the stream being returned first goes
 * through the trace layer, whose result becomes the value that is returned.
 */
package valvadex.agent.asm;

import valvadex.agent.Configure;
import valvadex.agent.trace.TraceHttpc;
import valvadex.agent.trace.TraceHttpcAsync;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class SocketInputMV extends LocalVariablesSorter implements Opcodes {

	/**
	 * The trace class is fixed once, when this class initializes, by whether Play 2 support is
	 * enabled at that moment.
	 */
	private static final String TRACEAPICALL = (Configure.PLAY2_ENABLED? TraceHttpcAsync.class.getName() : TraceHttpc.class.getName()).replace('.', '/');
	private static final String METHOD = "getSocketInputStream";
	private static final String SIGNATURE = "(Ljava/io/InputStream;Ljava/net/Socket;)Ljava/io/InputStream;";

	public SocketInputMV(int access, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
	}

	@Override
	public void visitInsn(int opcode) {
		// This opcode range covers every return instruction. The returned value is on the stack,
		// slot 0 (the receiver) is pushed as the Socket, and getSocketInputStream then leaves its
		// own InputStream to be returned.
		if (opcode >= IRETURN && opcode <= RETURN) {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKESTATIC, TRACEAPICALL, METHOD, SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}
}
