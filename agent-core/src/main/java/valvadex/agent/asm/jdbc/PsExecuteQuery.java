/*
 * Adds the end side for a PreparedStatement executeQuery on top of PsCommon. At each ARETURN the
 * result and the stored stat go to TraceSQL.executeQuery, and the Object it returns replaces the
 * result.
 */
package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

public class PsExecuteQuery extends PsCommon {

	static final String END_METHOD = "executeQuery";
	static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";

	private String returnType;

	public PsExecuteQuery(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(access, desc, owner, mv);
		this.returnType = Type.getReturnType(desc).getInternalName();
	}

	@Override
	public void visitInsn(int opcode) {
		if (opcode == Opcodes.ARETURN) {
			// the ResultSet goes through TraceSQL.executeQuery(rs, stat) and is cast back
			mv.visitVarInsn(Opcodes.ALOAD, statIdx);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACESQL, END_METHOD, END_SIGNATURE, false);
			// The static call returns Object, so this cast to the method's declared return type is
			// needed for the verifier to accept the ARETURN.
			mv.visitTypeInsn(CHECKCAST, returnType);
		}
		mv.visitInsn(opcode);
	}
}
