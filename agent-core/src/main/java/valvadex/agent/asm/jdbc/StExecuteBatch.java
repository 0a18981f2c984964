/*
 * For executeBatch, the stat from TraceSQL.start(this) is stored at entry. Before each return, the
 * int array of counts and the stat go to TraceSQL.executeBatch, and the array it returns is what
 * the method returns.
 */
package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

public class StExecuteBatch extends StCommon {

	private static final String END_METHOD = "executeBatch";

	private static final String END_SIGNATURE = "([ILjava/lang/Object;)[I";

	public StExecuteBatch(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(access, desc, owner, mv);
	}

	/**
	 * executeBatch() takes no SQL argument: the start call is TraceSQL.start(this).
	 */
	@Override
	public void visitCode() {
		// The next visitor is called directly instead of super.visitCode, so StCommon's start
		// call, which reads an SQL argument from slot 1, is not emitted.
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitMethodInsn(INVOKESTATIC, TRACESQL, START_METHOD, START_SIGNATURE, false);
		statIdx = newLocal(Type.getType(Object.class));
		mv.visitVarInsn(ASTORE, statIdx);
		mv.visitLabel(startFinally);
	}

	@Override
	public void visitInsn(int opcode) {
		if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
			// pass the return value and stat to TraceSQL.executeBatch
			mv.visitVarInsn(Opcodes.ALOAD, statIdx);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACESQL, END_METHOD, END_SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}
}
