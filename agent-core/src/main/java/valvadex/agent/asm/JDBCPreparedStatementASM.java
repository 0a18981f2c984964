package valvadex.agent.asm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.Pair;

/**
 * PreparedStatement classes of the common drivers (hook_jdbc_pstmt_default_enabled) and of
 * hook_jdbc_pstmt_classes, woven by PreparedStatementCV. The map value is the descriptor of the
 * constructor argument that carries the SQL.
 */
public class JDBCPreparedStatementASM extends IASM implements Opcodes {
	/**
	 * This is the descriptor of the String constructor argument that carries the SQL.
	 */
	static final String STRING = "Ljava/lang/String;";

	/**
	 * Subclasses of a woven statement class: they use the parameter field of their super class
	 * instead of declaring their own.
	 */
	public static Set<String> noField = new HashSet<String>();
	/**
	 * Constructors (owner, descriptor) left unwoven.
	 */
	public static Set<Pair<String, String>> ignoreInit = new HashSet<Pair<String, String>>();

	/**
	 * Keys are internal class names, and each value is the descriptor of the SQL argument.
	 */
	private Map<String, String> target = new HashMap<String, String>();

	public JDBCPreparedStatementASM() {
		if (ConfHook.hook_jdbc_pstmt_default_enabled) {
			target.put("com/mysql/jdbc/PreparedStatement", STRING);
			target.put("com/mysql/jdbc/ServerPreparedStatement", STRING);
			target.put("com/mysql/cj/jdbc/ClientPreparedStatement", STRING);
			target.put("com/mysql/cj/jdbc/ServerPreparedStatement", STRING);
			target.put("oracle/jdbc/driver/OraclePreparedStatement", STRING);
			target.put("oracle/jdbc/driver/T4CPreparedStatement", STRING);
			target.put("org/postgresql/jdbc/PgPreparedStatement", STRING);
			target.put("org/h2/jdbc/JdbcPreparedStatement", STRING);
			target.put("com/microsoft/sqlserver/jdbc/SQLServerPreparedStatement", STRING);
			target.put("org/hsqldb/jdbc/JDBCPreparedStatement", STRING);
			target.put("org/apache/derby/impl/jdbc/EmbedPreparedStatement", STRING);

			// Each of these extends a class listed above and reuses that class's field. Entries
			// must be in noField before any matching class is transformed.
			noField.add("com/mysql/jdbc/ServerPreparedStatement");
			noField.add("com/mysql/cj/jdbc/ServerPreparedStatement");
			noField.add("oracle/jdbc/driver/T4CPreparedStatement");
		}
		Iterator<String> it = HookingSet.getHookingClassSet(ConfHook.hook_jdbc_pstmt_classes).iterator();
		while (it.hasNext()) {
			// A configured class always gets STRING. Naming a default class again changes nothing.
			target.put(it.next(), STRING);
		}
	}

	@Override
	public void reserved(ReservedSet classSet) {
		// Only the keys matter for retransformation.
		classSet.addClass(target.keySet());
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hook_dbsql_enabled)
			return cv;
		String sqlParamType = target.get(className);
		if (sqlParamType == null)
			return cv;
		return new PreparedStatementCV(cv, sqlParamType);
	}
}
