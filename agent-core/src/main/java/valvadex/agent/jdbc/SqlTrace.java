/*
 * Adapts the untyped ISqlTrace calls to JDBC types. Connections are wrapped at most once in
 * DetectSimpleConnection. Statements, result sets and connections are cast and their URL-hash
 * lookups go to JdbcUrls.
 */
package valvadex.agent.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import valvadex.agent.trace.sql.ISqlTrace;
import valvadex.lang.value.TextValue;

public class SqlTrace implements ISqlTrace {

	public Object wrapConnection(Object conn, int dbc, int url) {
		// An already wrapped connection is returned as is, so repeated wrapping does not stack
		// proxies.
		if(conn instanceof DetectSimpleConnection) {
			return conn;
		}
		return new DetectSimpleConnection((Connection) conn, dbc, url);
	}

	public int getUrlHashFromStatement(Object stmt, TextValue conName) {
		return JdbcUrls.getURL((Statement) stmt, conName);
	}

	public int getUrlHashFromStatement(Object stmt) {
		return JdbcUrls.getURL((Statement) stmt);
	}

	public int getUrlHashFromResultSet(Object rs) {
		return JdbcUrls.getURL((ResultSet) rs);
	}

	public int getURLHashFromConnection(Object conn) {
		return JdbcUrls.getURLHash((Connection) conn);
	}

}
