/*
 * Wraps a JDBC connection to detect leaks and use from several threads, and delegates nearly every
 * call to the driver's connection. The constructor takes the service from the calling thread's
 * trace and marks that trace with the connection's identity hash. When duplicate checks are on, it
 * also records the owning thread in the static conToThread map and reports a clash with another
 * thread. Every instance gets a LeakableObject carrying a not-closed error, and close() closes it.
 * Only the no-option createStatement, prepareStatement(sql) and prepareCall(sql) return tracing
 * wrappers, and only when the SQL wrapper setting is on.
 */
package valvadex.agent.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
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
import valvadex.agent.util.AsyncRunner;
import valvadex.agent.util.LeakErrorData;
import valvadex.agent.util.LeakableObject;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.notice.CONNECTION_DUP_ALLOC;
import valvadex.notice.CONNECTION_NOT_CLOSE;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntLongLinkedMap;

public class DetectConnection implements java.sql.Connection {
	private static Configure conf = Configure.getInstance();
	/**
	 * Leak tracker built in the constructor; close() closes it on every call.
	 */
	private final LeakableObject object;
	private java.sql.Connection inner;
	/**
	 * Stays 0 when the creating thread has no trace context.
	 */
	private int service;
	private Step[] steps;
	/**
	 * Identity hash of the driver connection, used as the key in conToThread and written to
	 * ctx.jdbc_identity.
	 */
	private int identity;
	/**
	 * Lets the bookkeeping in close() run only on the first call.
	 */
	private boolean isClosed = false;
	/**
	 * Passed unchanged into both the duplicate report and the leak record.
	 */
	private int dbc;
	public DetectConnection(java.sql.Connection inner, int dbc) {
		this.inner = inner;
		this.dbc = dbc;
		// Identity hashes are not unique, so two live connections can share one key.
		this.identity = System.identityHashCode(inner);
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			this.service = ctx.service_hash;
			ctx.jdbc_identity = identity;
		}
		if (conf.dbc_dup_event_enabled) {
			long thread = Thread.currentThread().getId();
			// put returns the previous thread id, and 0 counts as no earlier owner. Example:
			// thread 12 holds the entry, then thread 15 wraps the same connection, so old is 12,
			// which differs from 15, and a report is made. A reopen on the same thread is not
			// reported.
			long old = conToThread.put(identity, thread);
			if (old != 0 && old != thread) {
				LeakErrorData m = new LeakErrorData(
						new CONNECTION_DUP_ALLOC(
								"Connection allocated to multi-threads"),
						dbc, this.service, steps,
						conf.dbc_dup_event_fullstack_enabled);
				// The transaction id and time are attached only when that setting is on and a
				// trace exists.
				if (conf.trace_dbc_leak_txid_enabled && ctx != null) {
					m.txid = ctx.txid;
					m.time = DateUtil.now();
				}
				// The report is queued on AsyncRunner instead of being sent from the application's
				// thread.
				AsyncRunner.getInstance().add(m);
				if (ctx != null) {
					// The clash is also shown in the trace profile as a message step at the
					// current elapsed time, with its text registered under its hash.
					MessageStep p = new MessageStep();
					p.start_time = ctx.getElapsedTime();
					p.hash = HashUtil.hash("Connection allocated to multi-threads");
					DataTextAgent.MESSAGE.add(p.hash, "Connection allocated to multi-threads");
					ctx.profile.add(p);
				}
			}
		}
		// The fullstack setting picks between a new CONNECTION_NOT_CLOSE with its flag true and
		// the predefined VALVADEX_ERROR.connection_not_close with its flag false.
		if (conf.trace_dbc_leak_fullstack_enabled) {
			this.object = new LeakableObject(
					new CONNECTION_NOT_CLOSE("connection leak detected"),
					dbc, this.service, DateUtil.now(), steps, true);
		} else {
			this.object = new LeakableObject(
					VALVADEX_ERROR.connection_not_close, dbc, this.service,
					DateUtil.now(), this.steps, false);
		}

		// The leak record gets the transaction id and a time only under the same conditions as the
		// duplicate report.
		if (conf.trace_dbc_leak_txid_enabled && ctx != null) {
			object.error.txid = ctx.txid;
			object.error.time = DateUtil.now();
		}

	}

	public final void setReadOnly(boolean readOnly) throws SQLException {
		inner.setReadOnly(readOnly);
	}

	/**
	 * The tracker and the driver connection are closed before the isClosed check, so both run on
	 * every call, and the bookkeeping below runs once. Any Throwable, including SQLException from
	 * the driver, is dropped here, so callers never see a close failure.
	 */
	public final void close() throws SQLException {
		try{
			object.close();
			inner.close();
			if (isClosed)
				return;
			isClosed = true;
			if (conf.dbc_dup_event_enabled) {
				// Without this removal, a pooled driver connection later wrapped on another thread
				// would be reported as a clash.
				conToThread.remove(identity);
			}
			TraceContext ctx = TraceContextManager.getLocalContext();
			// When the closing thread has no trace, both the profile step and the jdbc_identity
			// reset are skipped.
			if (ctx == null)
				return;
			if (conf.profile_dbc_close) {
				MessageStep p = new MessageStep();
				p.start_time = ctx.getElapsedTime();
				p.hash = HashUtil.hash("Close Connection");
				DataTextAgent.MESSAGE.add(p.hash, "Close Connection");
				ctx.profile.add(p);
			}
			// Clears the link to this connection that the constructor set on the trace.
			ctx.jdbc_identity = 0;
		}catch(Throwable t){
			
		}
	}
	

	public final boolean isReadOnly() throws SQLException {
		return inner.isReadOnly();
	}

	/**
	 * With the wrapper setting off, callers get the driver's own statement and no SQL tracing
	 * happens through this path.
	 */
	public final Statement createStatement() throws SQLException {
		if (conf.trace_sql_wrapper_enabled) {
			return new WrStatement(this, inner.createStatement());
		} else
			return inner.createStatement();
	}

	/**
	 * This overload and the other option-taking overloads always return driver objects directly,
	 * whatever the wrapper setting.
	 */
	public final Statement createStatement(int resultSetType,
			int resultSetConcurrency) throws SQLException {
		return inner.createStatement(resultSetType, resultSetConcurrency);
	}

	public final Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return inner.createStatement(resultSetType, resultSetConcurrency,
				resultSetHoldability);
	}

	public final PreparedStatement prepareStatement(String sql,
			int autoGeneratedKeys) throws SQLException {
		return inner.prepareStatement(sql, autoGeneratedKeys);
	}

	public final PreparedStatement prepareStatement(String sql,
			int resultSetType, int resultSetConcurrency) throws SQLException {
		return inner.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	public final PreparedStatement prepareStatement(String sql,
			int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return inner.prepareStatement(sql, resultSetType, resultSetConcurrency,
				resultSetHoldability);
	}

	public final PreparedStatement prepareStatement(String sql,
			int[] columnIndexes) throws SQLException {
		return inner.prepareStatement(sql, columnIndexes);
	}

	public final PreparedStatement prepareStatement(String sql,
			String[] columnNames) throws SQLException {
		return inner.prepareStatement(sql, columnNames);
	}

	public final PreparedStatement prepareStatement(String sql)
			throws SQLException {
		if (conf.trace_sql_wrapper_enabled) {
			return new WrPreparedStatement(this, inner.prepareStatement(sql),
					sql);
		} else
			return inner.prepareStatement(sql);

	}

	public final CallableStatement prepareCall(String sql) throws SQLException {
		if (conf.trace_sql_wrapper_enabled) {
			return new WrCallableStatement(this, inner.prepareCall(sql), sql);
		} else
			return inner.prepareCall(sql);
	}

	public final CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		return inner.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public final CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return inner.prepareCall(sql, resultSetType, resultSetConcurrency,
				resultSetHoldability);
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
	 * Reports the driver's state, not the isClosed field.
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

	/**
	 * Hands out the driver's own objects, so code that unwraps goes around this wrapper's
	 * tracking.
	 */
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

	public final void setClientInfo(Properties properties)
			throws SQLClientInfoException {
		inner.setClientInfo(properties);
	}

	public final void setClientInfo(String name, String value)
			throws SQLClientInfoException {
		inner.setClientInfo(name, value);
	}

	public final Properties getClientInfo() throws SQLException {
		return inner.getClientInfo();
	}

	public final String getClientInfo(String name) throws SQLException {
		return inner.getClientInfo(name);
	}

	public final Array createArrayOf(String typeName, Object[] elements)
			throws SQLException {
		return inner.createArrayOf(typeName, elements);
	}

	public final Struct createStruct(String typeName, Object[] attributes)
			throws SQLException {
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

	public void setNetworkTimeout(Executor executor, int milliseconds)
	throws SQLException {
inner.setNetworkTimeout(executor, milliseconds);
}

public int getNetworkTimeout() throws SQLException {
return inner.getNetworkTimeout();
}

/**
 * Shared by every instance across threads and bounded at 5000 entries; it maps an identity hash to
 * the id of the thread that created the wrapper.
 */
static IntLongLinkedMap conToThread = new IntLongLinkedMap().setMax(5000);


	/**
	 * Shows the driver's text, so logs do not reveal the wrapper.
	 */
	public String toString() {
		return inner.toString();
	}
}
