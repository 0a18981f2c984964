/*
 * For Statement.executeQuery, each ARETURN passes the result set and the stat through the same
 * TraceSQL.executeQuery call that PsExecuteQuery uses. The returned Object is then cast back to
 * the declared return type so the return verifies.
 */
package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

public class StExecuteQuery extends StCommon {

	private String returnType;

	public StExecuteQuery(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(access, desc, owner, mv);
		this.returnType = Type.getReturnType(desc).getInternalName();
	}

	@Override
	public void visitInsn(int opcode) {
		if (opcode == Opcodes.ARETURN) {
			mv.visitVarInsn(Opcodes.ALOAD, statIdx);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACESQL, PsExecuteQuery.END_METHOD, PsExecuteQuery.END_SIGNATURE,
					false);
			mv.visitTypeInsn(CHECKCAST, returnType);
		}
		mv.visitInsn(opcode);
	}
}
