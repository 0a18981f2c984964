/*
 * Instruments java.net.Socket so that connection attempts are timed and input streams are passed
 * to the tracer. transform acts only when hook_socket_enabled is on and the class is exactly
 * Socket. Its visitor sends connect(SocketAddress, int) to SocketConnectMV and getInputStream() to
 * SocketInputMV, matching both by exact name and descriptor. Every other method is left untouched.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceHttpc;
import valvadex.agent.trace.TraceHttpcAsync;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * java.net.Socket: connect(addr, timeout) becomes a socket step (startSocket/endSocket), and the
 * stream returned by getInputStream goes through getSocketInputStream.
 */
public class SocketASM extends IASM implements Opcodes {
	private static final String SOCKET = "java/net/Socket";

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(SOCKET);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hook_socket_enabled || !SOCKET.equals(className))
			return cv;
		return new ClassVisitor(IASM.API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (mv == null)
					return mv;
				// Only the two-argument connect matches; connect(SocketAddress) with no timeout is
				// not wrapped here.
				if ("connect".equals(name) && "(Ljava/net/SocketAddress;I)V".equals(desc))
					return new SocketConnectMV(access, desc, mv);
				if ("getInputStream".equals(name) && "()Ljava/io/InputStream;".equals(desc))
					return new SocketInputMV(access, desc, mv);
				return mv;
			}
		};
	}

	/**
	 * stat = startSocket(this, addr, timeout); endSocket(stat, thr) at every exit.
	 */
	static class SocketConnectMV extends StartEndMV {
		/**
		 * In Play 2 mode the socket calls go to the async HTTP-client tracer. The choice is fixed
		 * when this class is initialised.
		 */
		private static final String TRACEHTTPC = (Configure.PLAY2_ENABLED ? TraceHttpcAsync.class.getName()
				: TraceHttpc.class.getName()).replace('.', '/');
		private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

		SocketConnectMV(int access, String desc, MethodVisitor mv) {
			super(access, desc, mv);
		}

		@Override
		protected void onStart() {
			// Slots 0, 1 and 2 hold this, the SocketAddress and the int timeout of the instance
			// method connect(SocketAddress, int). This layout is valid only for that exact
			// descriptor.
			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(ALOAD, 1);
			mv.visitVarInsn(ILOAD, 2);
			mv.visitMethodInsn(INVOKESTATIC, TRACEHTTPC, "startSocket",
					"(Ljava/net/Socket;Ljava/net/SocketAddress;I)Ljava/lang/Object;", false);
		}

		@Override
		protected void onReturn(int opcode) {
			mv.visitVarInsn(ALOAD, statIdx);
			// null marks a normal return. onThrow passes the caught Throwable from errIdx instead,
			// so endSocket closes the same step on either path.
			mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, TRACEHTTPC, "endSocket", END_SIGNATURE, false);
		}

		@Override
		protected void onThrow(int errIdx) {
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitVarInsn(ALOAD, errIdx);
			mv.visitMethodInsn(INVOKESTATIC, TRACEHTTPC, "endSocket", END_SIGNATURE, false);
		}
	}
}
