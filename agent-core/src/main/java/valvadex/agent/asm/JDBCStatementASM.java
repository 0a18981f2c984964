/*
 * Chooses the driver Statement classes that StatementCV weaves for SQL tracing. The target set is
 * built once in the constructor: a fixed list when hook_jdbc_stmt_default_enabled is set, plus the
 * classes from hook_jdbc_stmt_classes. reserved publishes the set. transform wraps a class only
 * when hook_dbsql_enabled is on and its internal name is in the set.
 */
package valvadex.agent.asm;

import java.util.HashSet;
import java.util.Set;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Statement classes of the common drivers (hook_jdbc_stmt_default_enabled) and of
 * hook_jdbc_stmt_classes, woven by StatementCV.
 */
public class JDBCStatementASM extends IASM implements Opcodes {
	private Set<String> target = new HashSet<String>();

	public JDBCStatementASM() {
		if (ConfHook.hook_jdbc_stmt_default_enabled) {
			String[] defaults = { "com/mysql/jdbc/StatementImpl", "com/mysql/cj/jdbc/StatementImpl",
					"oracle/jdbc/driver/OracleStatement", "org/postgresql/jdbc/PgStatement",
					"org/h2/jdbc/JdbcStatement", "com/microsoft/sqlserver/jdbc/SQLServerStatement",
					"org/hsqldb/jdbc/JDBCStatement", "org/apache/derby/impl/jdbc/EmbedStatement" };
			for (int i = 0; i < defaults.length; i++) {
				target.add(defaults[i]);
			}
		}
		// Configured names are added after the defaults. A name that is in both lists is stored
		// once by the set.
		target.addAll(HookingSet.getHookingClassSet(ConfHook.hook_jdbc_stmt_classes));
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hook_dbsql_enabled || !target.contains(className))
			return cv;
		return new StatementCV(cv);
	}
}
