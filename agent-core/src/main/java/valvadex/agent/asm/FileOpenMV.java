/*
 * Method adapter that finds calls named open, taking a String first parameter, on FileOutputStream
 * or FileInputStream. Just before each such call it passes local slot 1 to openWriteFile or
 * openReadFile. Those methods live on TraceHttpcAsync when PLAY2_ENABLED is set and on TraceHttpc
 * otherwise.
 */
package valvadex.agent.asm;

import valvadex.agent.Configure;
import valvadex.agent.trace.TraceHttpc;
import valvadex.agent.trace.TraceHttpcAsync;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class FileOpenMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACEAPICALL = Configure.PLAY2_ENABLED
			? TraceHttpcAsync.class.getName().replace('.', '/')
			: TraceHttpc.class.getName().replace('.', '/');
	private static final String WRITE_METHOD = "openWriteFile";
	private static final String READ_METHOD = "openReadFile";
	private static final String SIGNATURE = "(Ljava/lang/Object;)V";

	public FileOpenMV(int access, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
		if (name.equals("open") && desc.startsWith("(Ljava/lang/String;")) {
			if (owner.equals("java/io/FileOutputStream")) {
				// Slot 1 is the first parameter of an instance method. The static call consumes
				// the value it pushes, so the operands the original open call sees are unchanged.
				mv.visitVarInsn(ALOAD, 1);
				mv.visitMethodInsn(INVOKESTATIC, TRACEAPICALL, WRITE_METHOD, SIGNATURE, false);
			} else if (owner.equals("java/io/FileInputStream")) {
				mv.visitVarInsn(ALOAD, 1);
				mv.visitMethodInsn(INVOKESTATIC, TRACEAPICALL, READ_METHOD, SIGNATURE, false);
			}
		}
		// The original call is always forwarded, whether or not a trace call was inserted before
		// it.
		super.visitMethodInsn(opcode, owner, name, desc, itf);
	}
}
