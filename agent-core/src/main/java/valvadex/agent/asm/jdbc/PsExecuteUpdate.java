/*
 * At each return of executeUpdate, passes the int count and stat through executeUpdate on the
 * trace class. The method returns the count that call gives back.
 */
package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class PsExecuteUpdate extends PsCommon {
	private static final String END_METHOD = "executeUpdate";

	private static final String END_SIGNATURE = "(ILjava/lang/Object;)I";

	public PsExecuteUpdate(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(access, desc, owner, mv);

	}

	@Override
	public void visitInsn(int opcode) {
		if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
			// pass the return value and stat to TraceSQL.executeUpdate
			mv.visitVarInsn(Opcodes.ALOAD, statIdx);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACESQL, END_METHOD, END_SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}
}
