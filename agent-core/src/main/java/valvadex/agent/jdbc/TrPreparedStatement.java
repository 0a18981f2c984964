/*
 * Passes each PreparedStatement call to the driver's prepared statement, which is also handed to
 * TrStatement, so plain Statement calls reach the same object. Parameters set here stay in the
 * driver statement until clearParameters or a new set call, and the argument-free execute methods
 * run the SQL the driver prepared with whatever parameters are current. No value is checked,
 * copied or converted, and driver exceptions propagate unchanged.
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

/**
 * The TrStatement of a PreparedStatement (trace_dbc_stmt_getcon_enabled): every call is forwarded
 * unchanged, and getConnection answers the wrapping connection.
 */
public class TrPreparedStatement extends TrStatement implements PreparedStatement {
	/**
	 * The inner statement again, typed as PreparedStatement; TrCallableStatement passes its own
	 * inner here, so its cstmt and this field point to one statement.
	 */
	private PreparedStatement pstmt;

	/**
	 * conn goes up to TrStatement untouched; inner is not checked for null here.
	 */
	public TrPreparedStatement(Connection conn, PreparedStatement inner) {
		super(conn, inner);
		this.pstmt = inner;
	}

	/**
	 * Adds the parameter values set so far as one batch entry on the inner statement; a later
	 * executeBatch call runs the entries.
	 */
	public void addBatch() throws SQLException {
		pstmt.addBatch();
	}

	/**
	 * Clears the values on the inner statement, so the next execute needs them set again.
	 */
	public void clearParameters() throws SQLException {
		pstmt.clearParameters();
	}

	/**
	 * true means the first result is a ResultSet, false an update count or no result, as the
	 * driver reports it.
	 */
	public boolean execute() throws SQLException {
		return pstmt.execute();
	}

	/**
	 * PreparedStatement's default executeLargeUpdate throws UnsupportedOperationException; this
	 * override reaches the driver instead, for counts above Integer.MAX_VALUE.
	 */
	public long executeLargeUpdate() throws SQLException {
		return pstmt.executeLargeUpdate();
	}

	/**
	 * The ResultSet is the driver's own object, returned unwrapped.
	 */
	public ResultSet executeQuery() throws SQLException {
		return pstmt.executeQuery();
	}

	public int executeUpdate() throws SQLException {
		return pstmt.executeUpdate();
	}

	/**
	 * JDBC allows null here when the driver cannot describe the columns before execution; the
	 * value is passed on as is.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		return pstmt.getMetaData();
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		return pstmt.getParameterMetaData();
	}

	/**
	 * Indexes are 1-based, so the first ? is 1; an index out of range makes the driver throw
	 * SQLException.
	 */
	public void setArray(int parameterIndex, Array x) throws SQLException {
		pstmt.setArray(parameterIndex, x);
	}

	/**
	 * Streams and readers are handed to the driver; this wrapper neither reads nor closes them.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		pstmt.setAsciiStream(parameterIndex, x, length);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		pstmt.setAsciiStream(parameterIndex, x, length);
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		pstmt.setAsciiStream(parameterIndex, x);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		pstmt.setBigDecimal(parameterIndex, x);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		pstmt.setBinaryStream(parameterIndex, x, length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		pstmt.setBinaryStream(parameterIndex, x, length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		pstmt.setBinaryStream(parameterIndex, x);
	}

	public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
		pstmt.setBlob(parameterIndex, x, length);
	}

	public void setBlob(int parameterIndex, InputStream x) throws SQLException {
		pstmt.setBlob(parameterIndex, x);
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		pstmt.setBlob(parameterIndex, x);
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		pstmt.setBoolean(parameterIndex, x);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		pstmt.setByte(parameterIndex, x);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		pstmt.setBytes(parameterIndex, x);
	}

	public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException {
		pstmt.setCharacterStream(parameterIndex, x, length);
	}

	public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
		pstmt.setCharacterStream(parameterIndex, x, length);
	}

	public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
		pstmt.setCharacterStream(parameterIndex, x);
	}

	public void setClob(int parameterIndex, Reader x, long length) throws SQLException {
		pstmt.setClob(parameterIndex, x, length);
	}

	public void setClob(int parameterIndex, Reader x) throws SQLException {
		pstmt.setClob(parameterIndex, x);
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		pstmt.setClob(parameterIndex, x);
	}

	/**
	 * The Calendar gives the driver the time zone for the conversion; the overload without it uses
	 * the JVM's default zone.
	 */
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		pstmt.setDate(parameterIndex, x, cal);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		pstmt.setDate(parameterIndex, x);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		pstmt.setDouble(parameterIndex, x);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		pstmt.setFloat(parameterIndex, x);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		pstmt.setInt(parameterIndex, x);
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		pstmt.setLong(parameterIndex, x);
	}

	public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
		pstmt.setNCharacterStream(parameterIndex, x, length);
	}

	public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
		pstmt.setNCharacterStream(parameterIndex, x);
	}

	public void setNClob(int parameterIndex, Reader x, long length) throws SQLException {
		pstmt.setNClob(parameterIndex, x, length);
	}

	public void setNClob(int parameterIndex, Reader x) throws SQLException {
		pstmt.setNClob(parameterIndex, x);
	}

	public void setNClob(int parameterIndex, NClob x) throws SQLException {
		pstmt.setNClob(parameterIndex, x);
	}

	public void setNString(int parameterIndex, String x) throws SQLException {
		pstmt.setNString(parameterIndex, x);
	}

	/**
	 * typeName is for user-defined and REF parameters; the two-argument form covers the other
	 * types.
	 */
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		pstmt.setNull(parameterIndex, sqlType, typeName);
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		pstmt.setNull(parameterIndex, sqlType);
	}

	/**
	 * scaleOrLength means digits after the decimal point for DECIMAL and NUMERIC targets and a
	 * length for stream or reader values.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		pstmt.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		pstmt.setObject(parameterIndex, x, targetSqlType);
	}

	/**
	 * The SQLType forms are JDBC default methods that throw SQLFeatureNotSupportedException unless
	 * overridden, so overriding them lets the call reach the driver.
	 */
	public void setObject(int parameterIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		pstmt.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	public void setObject(int parameterIndex, Object x, SQLType targetSqlType) throws SQLException {
		pstmt.setObject(parameterIndex, x, targetSqlType);
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		pstmt.setObject(parameterIndex, x);
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		pstmt.setRef(parameterIndex, x);
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		pstmt.setRowId(parameterIndex, x);
	}

	public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
		pstmt.setSQLXML(parameterIndex, x);
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		pstmt.setShort(parameterIndex, x);
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		pstmt.setString(parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		pstmt.setTime(parameterIndex, x, cal);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		pstmt.setTime(parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		pstmt.setTimestamp(parameterIndex, x, cal);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		pstmt.setTimestamp(parameterIndex, x);
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		pstmt.setURL(parameterIndex, x);
	}

	/**
	 * setUnicodeStream is deprecated in JDBC but still declared by the interface, so it is
	 * forwarded like the rest.
	 */
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		pstmt.setUnicodeStream(parameterIndex, x, length);
	}
}
