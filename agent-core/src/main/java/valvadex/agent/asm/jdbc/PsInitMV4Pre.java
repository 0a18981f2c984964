package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.SqlParameter;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Constructor of a PreparedStatement class (pre_main only): at each normal return the parameter
 * holder field is created if still null, then TraceSQL.prepare(this, this.param, sql) records the
 * SQL. The SQL is the first constructor argument of type sqlParamType (a String by default; any
 * other type is passed as String.valueOf of it). Without such an argument only the holder is made.
 */
public class PsInitMV4Pre extends LocalVariablesSorter implements Opcodes {
	private static final String TRACESQL = JdbcAsm.TRACE_SQL;
	private static final String PARAM = Type.getInternalName(SqlParameter.class);
	private static final String PARAM_DESC = Type.getDescriptor(SqlParameter.class);
	private static final String STRING = "Ljava/lang/String;";

	private static final String METHOD = "prepare";
	private static final String SIGNATURE = "(Ljava/lang/Object;" + PARAM_DESC + "Ljava/lang/String;)V";

	private String owner;
	private String sqlParamType;
	private int sqlIdx;

	public PsInitMV4Pre(int access, String desc, MethodVisitor mv, String owner, String sqlParamType) {
		super(IASM.API, access, desc, mv);
		this.owner = owner;
		this.sqlParamType = sqlParamType == null ? STRING : sqlParamType;
		// Local slot of the first argument of that type. A negative result skips the prepare call,
		// but the holder is still created.
		this.sqlIdx = AsmUtil.getArgIdx(access, desc, this.sqlParamType);
	}

	@Override
	public void visitInsn(int opcode) {
		// Only RETURN is checked: a constructor returns void, and an exit by ATHROW skips the
		// hook.
		if (opcode == RETURN) {
			// if (this.param == null) this.param = new SqlParameter();
			Label end = new Label();
			mv.visitVarInsn(ALOAD, 0);
			mv.visitFieldInsn(GETFIELD, owner, JdbcAsm.PSTMT_PARAM_FIELD, PARAM_DESC);
			mv.visitJumpInsn(IFNONNULL, end);
			mv.visitVarInsn(ALOAD, 0);
			mv.visitTypeInsn(NEW, PARAM);
			mv.visitInsn(DUP);
			mv.visitMethodInsn(INVOKESPECIAL, PARAM, "<init>", "()V", false);
			mv.visitFieldInsn(PUTFIELD, owner, JdbcAsm.PSTMT_PARAM_FIELD, PARAM_DESC);
			mv.visitLabel(end);

			if (sqlIdx >= 0) {
				mv.visitVarInsn(ALOAD, 0);
				mv.visitVarInsn(ALOAD, 0);
				mv.visitFieldInsn(GETFIELD, owner, JdbcAsm.PSTMT_PARAM_FIELD, PARAM_DESC);
				// ALOAD is used, so sqlParamType must be a reference type.
				mv.visitVarInsn(ALOAD, sqlIdx);
				// Any type other than String is converted with String.valueOf(Object), so a null
				// argument is recorded as "null".
				if (!STRING.equals(sqlParamType))
					mv.visitMethodInsn(INVOKESTATIC, "java/lang/String", "valueOf",
							"(Ljava/lang/Object;)Ljava/lang/String;", false);
				mv.visitMethodInsn(INVOKESTATIC, TRACESQL, METHOD, SIGNATURE, false);
			}
		}
		mv.visitInsn(opcode);
	}
}
