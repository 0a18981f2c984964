package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Connection opening by DataSources and Drivers. By default (hook_connection_open_default_enabled)
 * getConnection of classes that directly implement javax.sql.DataSource, connect of classes that
 * directly implement java.sql.Driver, and getConnection of pool classes that inherit the
 * interface; plus hook_connection_open_patterns.
 */
public class JDBCConnectionOpenASM extends PatternASM {

	public JDBCConnectionOpenASM() {
		super(ConfHook.hook_connection_open_patterns, "", "");
		if (ConfHook.hook_connection_open_default_enabled) {
			// Interface entries match classes that declare the interface directly.
			AsmUtil.add(interfaces, "javax/sql/DataSource", "getConnection");
			AsmUtil.add(interfaces, "java/sql/Driver", "connect");
			// These pool classes inherit DataSource rather than declare it, so they are named
			// exactly.
			AsmUtil.add(exact, "org/apache/tomcat/jdbc/pool/DataSourceProxy", "getConnection");
			AsmUtil.add(exact, "com/mchange/v2/c3p0/impl/AbstractPoolBackedDataSource", "getConnection");
			AsmUtil.add(exact, "com/alibaba/druid/pool/DruidDataSource", "getConnection");
			AsmUtil.add(exact, "weblogic/jdbc/common/internal/RmiDataSource", "getConnection");
		}
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// The flag is checked first, so no pattern lookup runs while connection-open tracing is
		// off.
		if (!ConfHook.hook_dbopen_enabled)
			return cv;
		HookingSet mset = find(className, classDesc);
		if (mset == null)
			return cv;
		return new DbcOpenCV(cv, mset, className);
	}
}
