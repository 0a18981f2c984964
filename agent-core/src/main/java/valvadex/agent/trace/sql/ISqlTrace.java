package valvadex.agent.trace.sql;

import valvadex.lang.value.TextValue;

/**
 * The java.sql-facing half of SQL tracing. TraceSQL reaches connections, statements and result
 * sets only through this, so that on Java 9+ the implementation can live in a loader that sees
 * java.sql while TraceSQL itself does not.
 */
public interface ISqlTrace {
	/**
	 * Takes and returns Object and passes URLs as int hashes, so implementing loaders alone need
	 * java.sql.
	 */
	Object wrapConnection(Object conn, int dbc, int url);

	int getUrlHashFromStatement(Object stmt, TextValue conName);

	int getUrlHashFromStatement(Object stmt);

	int getUrlHashFromResultSet(Object rs);

	int getURLHashFromConnection(Object conn);
}
