/*
 * Routes each method of a JDBC statement class to the matching instrumenting visitor, keyed on
 * method name and descriptor. visit must run before any visitMethod, because it records the class
 * name passed to every visitor. When the agent started in pre_main mode, visit also adds a public
 * SqlParameter field, unless the class is in JDBCPreparedStatementASM.noField. The field-dependent
 * visitors (PsInitMV4Pre, PsClearParametersMV, PsSetMV) are chosen only in that mode.
 * Constructors, getResultSet, getUpdateCount and the execute methods are hooked in either mode.
 * Any other method passes through unchanged.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.jdbc.GetResultSet;
import valvadex.agent.asm.jdbc.JdbcAsm;
import valvadex.agent.asm.jdbc.PsClearParametersMV;
import valvadex.agent.asm.jdbc.PsExecute;
import valvadex.agent.asm.jdbc.PsExecuteBatch;
import valvadex.agent.asm.jdbc.PsExecuteQuery;
import valvadex.agent.asm.jdbc.PsExecuteUpdate;
import valvadex.agent.asm.jdbc.PsInitAttach;
import valvadex.agent.asm.jdbc.PsInitMV4Pre;
import valvadex.agent.asm.jdbc.PsSetMV;
import valvadex.agent.asm.jdbc.StExecute;
import valvadex.agent.asm.jdbc.StExecuteBatch;
import valvadex.agent.asm.jdbc.StExecuteQuery;
import valvadex.agent.asm.jdbc.StExecuteUpdate;
import valvadex.agent.asm.jdbc.UpdateCountMV;
import valvadex.agent.boot.AgentBoot;
import valvadex.agent.trace.SqlParameter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.util.Pair;

class PreparedStatementCV extends ClassVisitor implements Opcodes {

	/**
	 * This value is handed only to PsInitMV4Pre, the pre_main constructor visitor.
	 */
	private String sqlParamType;
	private String owner;

	public PreparedStatementCV(ClassVisitor cv, String sqlParamType) {
		super(IASM.API, cv);
		this.sqlParamType = sqlParamType;
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		// This value is set here and read by every method visitor created below, so visitMethod
		// depends on visit having been called first.
		this.owner = name;

		if (AgentBoot.pre_main && !JDBCPreparedStatementASM.noField.contains(name))
			super.visitField(ACC_PUBLIC, JdbcAsm.PSTMT_PARAM_FIELD, Type.getDescriptor(SqlParameter.class), null, null)
					.visitEnd();
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

		if ("<init>".equals(name)) {
			// A constructor listed in ignoreInit under this class name and exact descriptor is
			// left unmodified, while other constructors of the same class are still hooked.
			if (JDBCPreparedStatementASM.ignoreInit.contains(new Pair<String, String>(owner, desc)))
				return mv;

			// Outside pre_main the parameter field would not exist: the constructor reports only
			// its SQL.
			if (AgentBoot.pre_main)
				return new PsInitMV4Pre(access, desc, mv, owner, sqlParamType);
			return new PsInitAttach(access, desc, mv, owner);
		} else if ("clearParameters".equals(name) && "()V".equals(desc)) {
			// Outside pre_main, clearParameters is left unhooked and falls through to return the
			// original visitor.
			if (AgentBoot.pre_main)
				return new PsClearParametersMV(access, desc, mv, owner);

		} else if ("getResultSet".equals(name) && desc.equals("()Ljava/sql/ResultSet;")) {
			return new GetResultSet(access, desc, mv, owner, name);
		}else if( "getUpdateCount".equals(name) && "()I".equals(desc)){
			// The getUpdateCount visitor receives only the downstream visitor, neither the owner
			// nor the method name.
			return new UpdateCountMV(mv);
		}else {
			// A non-null value means the name is a known parameter setter. Such a method is hooked
			// only in pre_main and only when its descriptor equals the returned one. Otherwise it
			// is returned unchanged, and the execute branches below are not tried.
			String targetDesc = PsSetMV.getSetSignature(name);
			if (targetDesc != null) {
				if (AgentBoot.pre_main)
					if (targetDesc.equals(desc)) {
						return new PsSetMV(access, name, desc, mv, owner);
					}
			} else if (desc.startsWith("()")) {
				if (name.equals("execute")) {
					return new PsExecute(access, desc, mv, owner, name);
				} else if (name.equals("executeUpdate")) {
					return new PsExecuteUpdate(access, desc, mv, owner, name);
				} else if (name.equals("executeQuery")) {
					return new PsExecuteQuery(access, desc, mv, owner, name);
				} else if (name.equals("executeBatch")) {
					return new PsExecuteBatch(access, desc, mv, owner, name);
				}
			} else if (desc.startsWith("(Ljava/lang/String;)")) {
				if (name.equals("execute")) {
					return new StExecute(access, desc, mv, owner, name);
				} else if (name.equals("executeUpdate")) {
					return new StExecuteUpdate(access, desc, mv, owner, name);
				} else if (name.equals("executeQuery")) {
					return new StExecuteQuery(access, desc, mv, owner, name);
				} else if (name.equals("executeBatch")) {
					return new StExecuteBatch(access, desc, mv, owner, name);
				}
			}
		}

		return mv;
	}
}
