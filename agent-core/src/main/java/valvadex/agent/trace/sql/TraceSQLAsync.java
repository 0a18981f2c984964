/*
 * Each method forwards to TraceSQL. Those that must find a transaction pass the one from
 * getCurrentAsyncContext to TraceSQL's package-private overloads that take a TraceContext, so both
 * classes share one tracing path. When there is no async context, those overloads return the given
 * value or a null stat. prepare and prepareInitAttach record SQL by statement identity for any
 * context, and prepareInitAttach still looks up the thread's own context for its PREPARE message.
 */
package valvadex.agent.trace.sql;

import valvadex.agent.trace.SqlParameter;
import valvadex.agent.trace.TraceContextManager;

/**
 * The entry points of TraceSQL (same names and descriptors) for woven code under Play 2
 * (Configure.PLAY2_ENABLED): the transaction is the current async context instead of the
 * thread's own. Calls that carry a stat already know their context and go straight to TraceSQL.
 */
public class TraceSQLAsync {

	/**
	 * A null stat comes back when there is no async context, when SQL tracing is off, or when a
	 * traced statement is already open in that context; the end calls then do nothing.
	 */
	public static Object start(Object stmt) {
		return TraceSQL.start(TraceContextManager.getCurrentAsyncContext(), stmt, null, null);
	}

	public static Object start(Object stmt, SqlParameter param) {
		return TraceSQL.start(TraceContextManager.getCurrentAsyncContext(), stmt, null, param);
	}

	public static Object start(Object stmt, String sql) {
		return TraceSQL.start(TraceContextManager.getCurrentAsyncContext(), stmt, sql, null);
	}

	public static boolean execute(boolean b, Object stat) {
		return TraceSQL.execute(b, stat);
	}

	public static int executeUpdate(int n, Object stat) {
		return TraceSQL.executeUpdate(n, stat);
	}

	/**
	 * Only positive per-statement counts are summed, so negative driver status codes add no
	 * updated records.
	 */
	public static int[] executeBatch(int[] n, Object stat) {
		return TraceSQL.executeBatch(n, stat);
	}

	public static Object executeQuery(Object rs, Object stat) {
		return TraceSQL.executeQuery(rs, stat);
	}

	public static void end(Object stat, Throwable thr) {
		TraceSQL.end(stat, thr);
	}

	/**
	 * Counts only when n > 0 and no traced execution is open in the async context.
	 */
	public static int incUpdateCount(int n) {
		return TraceSQL.incUpdateCount(TraceContextManager.getCurrentAsyncContext(), n);
	}

	public static void prepare(Object stmt, SqlParameter param, String sql) {
		TraceSQL.prepare(stmt, param, sql);
	}

	public static void prepareInitAttach(Object stmt, String sql) {
		TraceSQL.prepareInitAttach(stmt, sql);
	}

	public static void set(SqlParameter param, int index, Object value) {
		TraceSQL.set(param, index, value);
	}

	public static void clear(SqlParameter param) {
		TraceSQL.clear(param);
	}

	public static Object getResultSet(Object rs) {
		return TraceSQL.getResultSet(TraceContextManager.getCurrentAsyncContext(), rs);
	}

	/**
	 * A ResultSet not yet known to the async context starts counting at its first true result,
	 * charged to that context's last executed SQL hash.
	 */
	public static boolean rsnext(boolean b, Object rs) {
		return TraceSQL.rsnext(TraceContextManager.getCurrentAsyncContext(), b, rs);
	}

	public static void rsclose(Object rs) {
		TraceSQL.rsclose(TraceContextManager.getCurrentAsyncContext(), rs);
	}

	public static Object dbcOpenStart(int hash, String name, Object _this) {
		return TraceSQL.dbcOpenStart(TraceContextManager.getCurrentAsyncContext(), hash, name, _this);
	}

	public static Object dbcOpenEnd(Object conn, Object stat) {
		return TraceSQL.dbcOpenEnd(conn, stat);
	}

	public static void dbcOpenError(Object stat, Throwable thr) {
		TraceSQL.dbcOpenError(stat, thr);
	}

	public static void customOpen(String method) {
		TraceSQL.customOpen(TraceContextManager.getCurrentAsyncContext(), method);
	}

	public static void customClose(String method) {
		TraceSQL.customClose(TraceContextManager.getCurrentAsyncContext(), method);
	}
}
