/*
 * Weaves the CallableStatement classes of common drivers and any configured ones. The constructor
 * builds the target set and, when prepared-statement defaults are enabled too, also records each
 * default class in JDBCPreparedStatementASM.noField. transform hands target classes to
 * CallableStatementCV. That visitor weaves ordinary methods the prepared-statement way and gives
 * constructors only CstmtInitMV4Pre.
 */
package valvadex.agent.asm;

import java.util.HashSet;
import java.util.Set;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.jdbc.CstmtInitMV4Pre;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.boot.AgentBoot;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.Pair;

/**
 * CallableStatement classes of the common drivers (hook_jdbc_cstmt_default_enabled) and of
 * hook_jdbc_cstmt_classes: woven as prepared statements, with CstmtInitMV4Pre on the
 * constructors. The default ones extend a woven PreparedStatement class and share its parameter
 * field.
 */
public class JDBCCallableStatementASM extends IASM implements Opcodes {
	private Set<String> target = new HashSet<String>();

	public JDBCCallableStatementASM() {
		if (ConfHook.hook_jdbc_cstmt_default_enabled) {
			// Built-in driver classes, used only when hook_jdbc_cstmt_default_enabled is set.
			String[] defaults = { "com/mysql/jdbc/CallableStatement", "com/mysql/cj/jdbc/CallableStatement",
					"oracle/jdbc/driver/OracleCallableStatement", "oracle/jdbc/driver/T4CCallableStatement",
					"org/postgresql/jdbc/PgCallableStatement", "org/h2/jdbc/JdbcCallableStatement",
					"com/microsoft/sqlserver/jdbc/SQLServerCallableStatement" };
			for (int i = 0; i < defaults.length; i++) {
				target.add(defaults[i]);
				// The defaults are put in noField only when the prepared-statement defaults are
				// enabled as well, which is when their woven PreparedStatement parent supplies the
				// parameter field.
				if (ConfHook.hook_jdbc_pstmt_default_enabled)
					JDBCPreparedStatementASM.noField.add(defaults[i]);
			}
		}
		// Configured classes are added whether or not the defaults are on; duplicates collapse in
		// the set.
		target.addAll(HookingSet.getHookingClassSet(ConfHook.hook_jdbc_cstmt_classes));
	}

	@Override
	public void reserved(ReservedSet classSet) {
		// The whole target set is reserved so that loaded drivers can be retransformed.
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// hook_dbsql_enabled is checked for each class, so turning it off leaves every target
		// untouched.
		if (!ConfHook.hook_dbsql_enabled || !target.contains(className))
			return cv;
		return new CallableStatementCV(cv);
	}

	static class CallableStatementCV extends PreparedStatementCV {
		private String owner;

		CallableStatementCV(ClassVisitor cv) {
			super(cv, JDBCPreparedStatementASM.STRING);
		}

		@Override
		public void visit(int version, int access, String name, String signature, String superName,
				String[] interfaces) {
			// visit runs before any visitMethod, so owner is set by the time constructors arrive.
			this.owner = name;
			super.visit(version, access, name, signature, superName, interfaces);
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			// Methods other than constructors get the prepared-statement weaving inherited from
			// PreparedStatementCV.
			if (!"<init>".equals(name))
				return super.visitMethod(access, name, desc, signature, exceptions);
			// Constructors go straight to cv, skipping PreparedStatementCV.visitMethod, so
			// CstmtInitMV4Pre is their only change.
			MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
			// The constructor is wrapped only when AgentBoot.pre_main is true and its (class,
			// descriptor) pair is not in ignoreInit; otherwise it passes through as is.
			if (mv == null || !AgentBoot.pre_main
					|| JDBCPreparedStatementASM.ignoreInit.contains(new Pair<String, String>(owner, desc)))
				return mv;
			return new CstmtInitMV4Pre(access, desc, mv, owner);
		}
	}
}
