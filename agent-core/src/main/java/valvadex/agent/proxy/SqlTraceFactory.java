/*
 * Chooses the ISqlTrace used for JDBC tracing by Java version. Below Java 9 it always returns the
 * single SqlTrace built when this class initializes. On 9 and later it loads a new SqlTrace
 * through the loader LoaderManager derives from the given parent. When that loader is null or
 * loading throws, it falls back to java9dummy, which leaves connections unwrapped and reports the
 * dummy URL hash for "unknown" on every lookup.
 */
package valvadex.agent.proxy;

import valvadex.agent.Logger;
import valvadex.agent.jdbc.JdbcUrls;
import valvadex.agent.jdbc.SqlTrace;
import valvadex.agent.trace.sql.ISqlTrace;
import valvadex.lang.value.TextValue;
import valvadex.util.SystemUtil;

public class SqlTraceFactory {
	private static final String SQL_TRACE = "valvadex.agent.jdbc.SqlTrace";

	/**
	 * Created eagerly at class initialization, even on Java 9+ where create() never returns it.
	 */
	public final static ISqlTrace java8 = new SqlTrace();

	public final static ISqlTrace java9dummy = new ISqlTrace() {

		@Override
		public Object wrapConnection(Object conn, int dbc, int url) {
			return conn;
		}

		@Override
		public int getUrlHashFromStatement(Object o, TextValue conName) {
			return JdbcUrls.getURLHashDummy("unknown");
		}

		@Override
		public int getUrlHashFromStatement(Object o) {
			return JdbcUrls.getURLHashDummy("unknown");
		}

		@Override
		public int getUrlHashFromResultSet(Object rs) {
			return JdbcUrls.getURLHashDummy("unknown");
		}
		@Override
		public int getURLHashFromConnection(Object conn) {
			return JdbcUrls.getURLHashDummy("unknown");
		}
	};

	public static ISqlTrace create(ClassLoader parent) {
		if (SystemUtil.IS_JAVA_OVER9() == false)
			return java8;

		try {
			ClassLoader loader = LoaderManager.getSqlTraceLoader(parent);
			if (loader == null)
				return java9dummy;

			// Same class name as java8, but resolved through the other loader, so it is a distinct
			// Class object.
			Class c = Class.forName(SQL_TRACE, true, loader);
			return (ISqlTrace) c.newInstance();
		} catch (Throwable e) {
			Logger.println("A401", 10, "fail to create", e);
		}
		return java9dummy;
	}
}
