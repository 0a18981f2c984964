/*
 * Instruments a method that takes a SQL String. Before each normal return it makes sure this holds
 * a SqlParameter in the PSTMT_PARAM_FIELD field. It then calls prepare(this, param, sql) on the
 * trace class chosen in JdbcAsm. When getStringIdx gives a negative index, nothing is added.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.SqlParameter;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

public class CstmtInitMV4Pre extends LocalVariablesSorter implements Opcodes {
	private static final String TRACESQL = JdbcAsm.TRACE_SQL;

	private static final String METHOD = "prepare";
	private static final String SIGNATURE = "(Ljava/lang/Object;Lvalvadex/agent/trace/SqlParameter;Ljava/lang/String;)V";

	private String owner;

	/**
	 * Local slot of the String argument; any negative value turns the injection off.
	 */
	private int sqlIdx = -1;

	public CstmtInitMV4Pre(int access, String desc, MethodVisitor mv, String owner) {
		super(IASM.API, access, desc, mv);
		this.owner = owner;
		this.sqlIdx = AsmUtil.getStringIdx(access, desc);
	}

	public void visitInsn(int opcode) {
		// IRETURN through RETURN covers all six return opcodes. A method exiting through an
		// exception never reaches prepare.
		if (sqlIdx >= 0 && opcode >= IRETURN && opcode <= RETURN) {
			// if (this.param == null) this.param = new SqlParameter();
			mv.visitVarInsn(ALOAD, 0);
			mv.visitFieldInsn(GETFIELD, owner, JdbcAsm.PSTMT_PARAM_FIELD, "Lvalvadex/agent/trace/SqlParameter;");

			Label end = new Label();
			// The field is created only when it is null, so an existing SqlParameter and its
			// contents are kept.
			mv.visitJumpInsn(IFNONNULL, end);

			mv.visitVarInsn(ALOAD, 0);
			mv.visitTypeInsn(Opcodes.NEW, Type.getInternalName(SqlParameter.class));
			mv.visitInsn(DUP);

			mv.visitMethodInsn(INVOKESPECIAL, Type.getInternalName(SqlParameter.class), "<init>", "()V", false);
			mv.visitFieldInsn(PUTFIELD, owner, JdbcAsm.PSTMT_PARAM_FIELD, "Lvalvadex/agent/trace/SqlParameter;");
			mv.visitLabel(end);

			// TraceSQL.prepare(this, this.param, sql);
			mv.visitVarInsn(ALOAD, 0); // this
			mv.visitVarInsn(ALOAD, 0); // this.param
			mv.visitFieldInsn(GETFIELD, owner, JdbcAsm.PSTMT_PARAM_FIELD, "Lvalvadex/agent/trace/SqlParameter;");
			// The slot is read at return time, so if the method reassigns that local, the new
			// value is passed.
			mv.visitVarInsn(ALOAD, sqlIdx);
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, METHOD, SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}

}
