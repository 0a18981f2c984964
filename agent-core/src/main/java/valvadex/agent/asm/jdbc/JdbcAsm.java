package valvadex.agent.asm.jdbc;

import valvadex.agent.Configure;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.agent.trace.sql.TraceSQLAsync;

public class JdbcAsm {
	/**
	 * Fixed once at class init; every injected call targets the async tracer when PLAY2_ENABLED is
	 * set, else TraceSQL.
	 */
	public static final String TRACE_SQL = Configure.PLAY2_ENABLED ? TraceSQLAsync.class.getName().replace('.', '/')
			: TraceSQL.class.getName().replace('.', '/');

	/**
	 * The field name depends on this class's runtime package: "__wtap__" under a package starting
	 * with "valvadex".
	 */
	public static final String PSTMT_PARAM_FIELD = JdbcAsm.class.getName().startsWith("valvadex") ? "__wtap__"
			: "__bsmdb__";
}
