package valvadex.agent.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import valvadex.agent.Configure;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.util.LeakableObject;
import valvadex.lang.step.MessageStep;
import valvadex.notice.CONNECTION_NOT_CLOSE;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;

/**
 * Wraps a JDBC connection so an unclosed one can be reported as a leak: the LeakableObject created
 * here is settled only when close() runs. Every Connection method is forwarded to inner, and only
 * the no-argument createStatement, prepareStatement(sql) and prepareCall(sql) may return wrapped
 * statements.
 */
public class DetectSimpleConnection implements Connection {
	private static Configure conf = Configure.getInstance();
	private final LeakableObject object;
	private Connection inner;
	private boolean isClosed = false;

	/**
	 * dbc and service are passed to the LeakableObject as given, and the creation time is taken
	 * from DateUtil.now().
	 */
	public DetectSimpleConnection(Connection inner, int dbc, int service) {
		this.inner = inner;
		// With fullstack enabled, a fresh CONNECTION_NOT_CLOSE is built per connection, so its
		// stack trace is captured at the place the connection was opened. Otherwise the shared
		// VALVADEX_ERROR.connection_not_close instance is used.
		if (conf.trace_dbc_leak_fullstack_enabled) {
			this.object = new LeakableObject(new CONNECTION_NOT_CLOSE("connection leak detected"), dbc, service,
					DateUtil.now(), null, true);
		} else {
			this.object = new LeakableObject(VALVADEX_ERROR.connection_not_close, dbc, service, DateUtil.now(), null,
					false);
		}
		// Tags the leak error with the current transaction id so a leak report can point back to
		// the request that opened the connection. With no local trace context the error keeps no
		// txid.
		if (conf.trace_dbc_leak_txid_enabled) {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null) {
				// In the fullstack-off case, object.error is the shared connection_not_close
				// instance, so txid and time written here land on that one shared error object.
				object.error.txid = ctx.txid;
				object.error.time = DateUtil.now();
			}
		}
	}

	public final void setReadOnly(boolean readOnly) throws SQLException {
		inner.setReadOnly(readOnly);
	}

	/**
	 * Never throws: any failure, including one from inner.close(), is swallowed by the catch
	 * below.
	 */
	public final void close() throws SQLException {
		try {
			// inner.close() runs before object.close(), so if the driver throws, the leak tracker
			// is never closed.
			inner.close();
			object.close();
			// The isClosed flag stops a repeated close() from adding a second "Close Connection"
			// step to the profile. The inner connection and object.close() are still called on
			// every close().
			if (isClosed) {
				return;
			}
			isClosed = true;
			// Records the close as a message step at the transaction's elapsed time. The text is
			// registered under its hash so the step can carry only the hash.
			if (conf.profile_dbc_close) {
				TraceContext ctx = TraceContextManager.getLocalContext();
				if (ctx != null) {
					MessageStep p = new MessageStep();
					p.start_time = ctx.getElapsedTime();
					p.hash = HashUtil.hash("Close Connection");
					DataTextAgent.MESSAGE.add(p.hash, "Close Connection");
					ctx.profile.add(p);
				}
			}
		} catch (Throwable e) {
		}
	}

	public final boolean isReadOnly() throws SQLException {
		return inner.isReadOnly();
	}

	/**
	 * Only the no-argument form may be wrapped. Wr takes precedence over Tr when both settings are
	 * on, and the other createStatement overloads always return the driver's statement.
	 */
	public final Statement createStatement() throws SQLException {
		if (conf.trace_sql_wrapper_enabled)
			return new WrStatement(this, inner.createStatement());
		else if (conf.trace_dbc_stmt_getcon_enabled)
			return new TrStatement(this, inner.createStatement());
		else
			return inner.createStatement();
	}

	public final Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return inner.createStatement(resultSetType, resultSetConcurrency);
	}

	public final Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return inner.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public final PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return inner.prepareStatement(sql, autoGeneratedKeys);
	}

	public final PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return inner.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	public final PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return inner.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public final PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return inner.prepareStatement(sql, columnIndexes);
	}

	public final PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return inner.prepareStatement(sql, columnNames);
	}

	/**
	 * Same precedence as createStatement. Only the Wr wrapper also receives the SQL text.
	 */
	public final PreparedStatement prepareStatement(String sql) throws SQLException {
		if (conf.trace_sql_wrapper_enabled)
			return new WrPreparedStatement(this, inner.prepareStatement(sql), sql);
		else if (conf.trace_dbc_stmt_getcon_enabled)
			return new TrPreparedStatement(this, inner.prepareStatement(sql));
		else
			return inner.prepareStatement(sql);
	}

	public final CallableStatement prepareCall(String sql) throws SQLException {
		if (conf.trace_sql_wrapper_enabled)
			return new WrCallableStatement(this, inner.prepareCall(sql), sql);
		else if (conf.trace_dbc_stmt_getcon_enabled)
			return new TrCallableStatement(this, inner.prepareCall(sql));
		else
			return inner.prepareCall(sql);
	}

	public final CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return inner.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public final CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return inner.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public final String nativeSQL(String sql) throws SQLException {
		return inner.nativeSQL(sql);
	}

	public final void setAutoCommit(boolean auto) throws SQLException {
		inner.setAutoCommit(auto);
	}

	public final boolean getAutoCommit() throws SQLException {
		return inner.getAutoCommit();
	}

	public final void commit() throws SQLException {
		inner.commit();
	}

	public final void rollback(Savepoint savepoint) throws SQLException {
		inner.rollback(savepoint);
	}

	public final void rollback() throws SQLException {
		inner.rollback();
	}

	/**
	 * Reports the driver's state, not the local isClosed flag.
	 */
	public final boolean isClosed() throws SQLException {
		return inner.isClosed();
	}

	public final DatabaseMetaData getMetaData() throws SQLException {
		return inner.getMetaData();
	}

	public final void setCatalog(String catalog) throws SQLException {
		inner.setCatalog(catalog);
	}

	public final String getCatalog() throws SQLException {
		return inner.getCatalog();
	}

	public final void setTransactionIsolation(int level) throws SQLException {
		inner.setTransactionIsolation(level);
	}

	public final int getTransactionIsolation() throws SQLException {
		return inner.getTransactionIsolation();
	}

	public final SQLWarning getWarnings() throws SQLException {
		return inner.getWarnings();
	}

	public final void clearWarnings() throws SQLException {
		inner.clearWarnings();
	}

	public final Map getTypeMap() throws SQLException {
		return inner.getTypeMap();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return inner.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return inner.isWrapperFor(iface);
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		inner.setTypeMap(map);
	}

	public final void setHoldability(int holdability) throws SQLException {
		inner.setHoldability(holdability);
	}

	public final int getHoldability() throws SQLException {
		return inner.getHoldability();
	}

	public final Savepoint setSavepoint() throws SQLException {
		return inner.setSavepoint();
	}

	public final Savepoint setSavepoint(String name) throws SQLException {
		return inner.setSavepoint(name);
	}

	public final void releaseSavepoint(Savepoint savepoint) throws SQLException {
		inner.releaseSavepoint(savepoint);
	}

	public final Clob createClob() throws SQLException {
		return inner.createClob();
	}

	public final Blob createBlob() throws SQLException {
		return inner.createBlob();
	}

	public final NClob createNClob() throws SQLException {
		return inner.createNClob();
	}

	public final SQLXML createSQLXML() throws SQLException {
		return inner.createSQLXML();
	}

	public final boolean isValid(int timeout) throws SQLException {
		return inner.isValid(timeout);
	}

	public final void setClientInfo(Properties properties) throws SQLClientInfoException {
		inner.setClientInfo(properties);
	}

	public final void setClientInfo(String name, String value) throws SQLClientInfoException {
		inner.setClientInfo(name, value);
	}

	public final Properties getClientInfo() throws SQLException {
		return inner.getClientInfo();
	}

	public final String getClientInfo(String name) throws SQLException {
		return inner.getClientInfo(name);
	}

	public final Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return inner.createArrayOf(typeName, elements);
	}

	public final Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return inner.createStruct(typeName, attributes);
	}

	public void setSchema(String schema) throws SQLException {
		inner.setSchema(schema);
	}

	public String getSchema() throws SQLException {
		return inner.getSchema();
	}

	public void abort(Executor executor) throws SQLException {
		inner.abort(executor);
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		inner.setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException {
		return inner.getNetworkTimeout();
	}

	public String toString() {
		return inner.toString();
	}

}
