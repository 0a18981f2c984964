/*
 * At method entry, loads this.param and passes it to TraceSQL.clear before the original body runs.
 * The owner must declare the field named by JdbcAsm.PSTMT_PARAM_FIELD with type SqlParameter, or
 * the GETFIELD fails when it is linked; slot 0 is read as this, so only instance methods fit.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.agent.trace.SqlParameter;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * clearParameters() of a PreparedStatement (pre_main only): TraceSQL.clear(this.param) at entry.
 */
public class PsClearParametersMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACESQL = JdbcAsm.TRACE_SQL;
	private static final String PARAM_DESC = Type.getDescriptor(SqlParameter.class);

	private String owner;

	public PsClearParametersMV(int access, String desc, MethodVisitor mv, String owner) {
		super(IASM.API, access, desc, mv);
		this.owner = owner;
	}

	@Override
	public void visitCode() {
		super.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitFieldInsn(GETFIELD, owner, JdbcAsm.PSTMT_PARAM_FIELD, PARAM_DESC);
		mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "clear", "(" + PARAM_DESC + ")V", false);
	}
}
