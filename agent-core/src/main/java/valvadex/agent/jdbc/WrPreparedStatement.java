/*
 * Records the prepared SQL and its index-bound values so that the no-argument executions can be
 * reported through TraceSQL, while every call still reaches the driver's statement. Each
 * index-based setter first hands its value to TraceSQL.set on this instance's SqlParameter and
 * then binds it on inner. clearParameters resets that record. Each execute method opens a trace
 * with start(), runs the driver call, passes the result through TraceSQL, and on any throwable
 * ends the trace with it before rethrowing. start() checks the overridable traced() switch on each
 * execution.
 */
package valvadex.agent.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import valvadex.agent.trace.SqlParameter;
import valvadex.agent.trace.sql.TraceSQL;

/**
 * PreparedStatement returned by a wrapping connection under trace_sql_wrapper_enabled: as
 * WrStatement, and the executions without SQL argument are reported with the SQL it was prepared
 * with and the bind values set on it.
 */
public class WrPreparedStatement extends WrStatement implements PreparedStatement {
	/**
	 * Holds the driver statement as a PreparedStatement, so the prepared-only calls below reach it
	 * without casts. The same object is passed to the superclass in the constructor.
	 */
	private PreparedStatement inner;
	/**
	 * Holds the SQL text given at construction. It is never changed afterward, so each trace
	 * opened by start() carries it, batches included.
	 */
	private String sql;
	/**
	 * One SqlParameter per wrapper, created with the instance and never replaced. Index setters
	 * add to it, clearParameters empties it, and each start() passes this same object to
	 * TraceSQL.start.
	 */
	private SqlParameter param = new SqlParameter();

	public WrPreparedStatement(Connection conn, PreparedStatement inner, String sql) {
		super(conn, inner);
		this.inner = inner;
		this.sql = sql;
	}

	/**
	 * wrapper_pstmt_enabled
	 */
	protected boolean traced() {
		// conf is not declared in this class and is reached through the superclass.
		// WrCallableStatement overrides this method, so start() checks a different flag for
		// callable statements.
		return conf.wrapper_pstmt_enabled;
	}

	private Object start() {
		// Returns null when tracing is off. That null is still passed to the TraceSQL result and
		// end calls in the execute methods, so those calls run with a null handle rather than
		// being skipped.
		return traced() ? TraceSQL.start(inner, sql, param) : null;
	}

	public boolean execute() throws SQLException {
		Object stat = start();
		try {
			// The driver call and the TraceSQL call are both inside the try. A failure in either
			// one ends the trace with that throwable before it propagates.
			return TraceSQL.execute(inner.execute(), stat);
		} catch (Throwable t) {
			// Catching Throwable and rethrowing t compiles with only SQLException declared,
			// because Java's precise rethrow knows that the try body throws only SQLException or
			// unchecked types.
			TraceSQL.end(stat, t);
			throw t;
		}
	}

	public ResultSet executeQuery() throws SQLException {
		Object stat = start();
		try {
			// The value from TraceSQL.executeQuery is cast back to ResultSet, so whatever it
			// returns must be a ResultSet, or a ClassCastException reaches the caller.
			return (ResultSet) TraceSQL.executeQuery(inner.executeQuery(), stat);
		} catch (Throwable t) {
			TraceSQL.end(stat, t);
			throw t;
		}
	}

	public int executeUpdate() throws SQLException {
		Object stat = start();
		try {
			return TraceSQL.executeUpdate(inner.executeUpdate(), stat);
		} catch (Throwable t) {
			TraceSQL.end(stat, t);
			throw t;
		}
	}

	public long executeLargeUpdate() throws SQLException {
		Object stat = start();
		try {
			// This is a JDBC 4.2 default method that throws UnsupportedOperationException unless
			// the driver overrides it. Calling inner directly gives the driver's behaviour.
			long n = inner.executeLargeUpdate();
			// The tracer takes an int, so the count is capped for reporting only. Example: n =
			// 3,000,000,000 is reported as 2,147,483,647, while the caller still receives
			// 3,000,000,000. TraceSQL's return value is ignored here.
			TraceSQL.executeUpdate((int) Math.min(n, Integer.MAX_VALUE), stat);
			return n;
		} catch (Throwable t) {
			TraceSQL.end(stat, t);
			throw t;
		}
	}

	/**
	 * A batch of this statement is named by its own SQL.
	 */
	public int[] executeBatch() throws SQLException {
		Object stat = start();
		try {
			// The batch is reported with sql and the current param. addBatch never touches param,
			// so what is recorded is whatever the index setters and clearParameters left there,
			// with no boundary between batched rows.
			return TraceSQL.executeBatch(inner.executeBatch(), stat);
		} catch (Throwable t) {
			TraceSQL.end(stat, t);
			throw t;
		}
	}

	public void clearParameters() throws SQLException {
		// The record is cleared before the driver call. If inner.clearParameters throws, param is
		// already empty while the driver may still hold its values.
		TraceSQL.clear(param);
		inner.clearParameters();
	}

	public void addBatch() throws SQLException {
		// Adds the current values to the driver's batch only. param is left as it is, so later
		// setters keep overwriting or adding indexes in the same record.
		inner.addBatch();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return inner.getMetaData();
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		return inner.getParameterMetaData();
	}

	public void setArray(int parameterIndex, Array x) throws SQLException {
		// Each index setter records the value before binding it. A value the driver rejects with
		// an exception has therefore already been recorded under that index.
		TraceSQL.set(param, parameterIndex, x);
		inner.setArray(parameterIndex, x);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// The stream object itself is recorded, not read. Its content stays for the driver to
		// consume, and the length argument is not recorded.
		TraceSQL.set(param, parameterIndex, x);
		inner.setAsciiStream(parameterIndex, x, length);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setAsciiStream(parameterIndex, x, length);
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setAsciiStream(parameterIndex, x);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setBigDecimal(parameterIndex, x);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setBinaryStream(parameterIndex, x, length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setBinaryStream(parameterIndex, x, length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setBinaryStream(parameterIndex, x);
	}

	public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setBlob(parameterIndex, x, length);
	}

	public void setBlob(int parameterIndex, InputStream x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setBlob(parameterIndex, x);
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setBlob(parameterIndex, x);
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setBoolean(parameterIndex, x);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setByte(parameterIndex, x);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setBytes(parameterIndex, x);
	}

	public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setCharacterStream(parameterIndex, x, length);
	}

	public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setCharacterStream(parameterIndex, x, length);
	}

	public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setCharacterStream(parameterIndex, x);
	}

	public void setClob(int parameterIndex, Reader x, long length) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setClob(parameterIndex, x, length);
	}

	public void setClob(int parameterIndex, Reader x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setClob(parameterIndex, x);
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setClob(parameterIndex, x);
	}

	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setDate(parameterIndex, x, cal);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setDate(parameterIndex, x);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setDouble(parameterIndex, x);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setFloat(parameterIndex, x);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setInt(parameterIndex, x);
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setLong(parameterIndex, x);
	}

	public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setNCharacterStream(parameterIndex, x, length);
	}

	public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setNCharacterStream(parameterIndex, x);
	}

	public void setNClob(int parameterIndex, Reader x, long length) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setNClob(parameterIndex, x, length);
	}

	public void setNClob(int parameterIndex, Reader x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setNClob(parameterIndex, x);
	}

	public void setNClob(int parameterIndex, NClob x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setNClob(parameterIndex, x);
	}

	public void setNString(int parameterIndex, String x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setNString(parameterIndex, x);
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		// Both setNull forms record null at the index. sqlType and typeName go only to the driver,
		// so the trace shows a null without its declared type.
		TraceSQL.set(param, parameterIndex, null);
		inner.setNull(parameterIndex, sqlType, typeName);
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		TraceSQL.set(param, parameterIndex, null);
		inner.setNull(parameterIndex, sqlType);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		// Only x is recorded for each setObject form. targetSqlType and scaleOrLength affect the
		// driver's binding but not the traced value.
		TraceSQL.set(param, parameterIndex, x);
		inner.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setObject(parameterIndex, x, targetSqlType);
	}

	public void setObject(int parameterIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	public void setObject(int parameterIndex, Object x, SQLType targetSqlType) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setObject(parameterIndex, x, targetSqlType);
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setObject(parameterIndex, x);
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setRef(parameterIndex, x);
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setRowId(parameterIndex, x);
	}

	public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setSQLXML(parameterIndex, x);
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setShort(parameterIndex, x);
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setString(parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setTime(parameterIndex, x, cal);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setTime(parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setTimestamp(parameterIndex, x, cal);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setTimestamp(parameterIndex, x);
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		TraceSQL.set(param, parameterIndex, x);
		inner.setURL(parameterIndex, x);
	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// setUnicodeStream is the deprecated JDBC form. Like the other stream setters, it records
		// the stream object and forwards the length unchanged.
		TraceSQL.set(param, parameterIndex, x);
		inner.setUnicodeStream(parameterIndex, x, length);
	}
}
