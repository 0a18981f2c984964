/*
 * Gives callable statements the traced execute path of WrPreparedStatement and sends every call
 * that only CallableStatement has straight to the driver's statement. The constructor hands one
 * driver object to both layers. Index-based setters and the no-argument execute methods therefore
 * run the inherited recording and TraceSQL code. Out-parameter registration, out-value reads and
 * setters by parameter name go to inner with nothing recorded. Whether an execution is traced
 * comes from the traced() override here, because WrPreparedStatement's start() calls traced() on
 * each execution. Callers follow the JDBC order: register out parameters, bind inputs, execute,
 * then read outputs and check wasNull.
 */
package valvadex.agent.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * CallableStatement returned by a wrapping connection under trace_sql_wrapper_enabled: as
 * WrPreparedStatement (bind values by index are kept), the out parameters and named setters
 * forwarded unchanged.
 */
public class WrCallableStatement extends WrPreparedStatement implements CallableStatement {
	/**
	 * Holds the driver statement with its CallableStatement type. The superclass stores it as a
	 * private PreparedStatement, so without this field every out-parameter and named call below
	 * would need a cast. It refers to the same object the superclass executes.
	 */
	private CallableStatement inner;

	/**
	 * The statement given here is both stored in inner and passed up with conn and sql. So values
	 * bound by index, out-parameter registrations and the inherited execute calls all act on one
	 * driver statement, and the driver sees a single, consistent set of parameters.
	 */
	public WrCallableStatement(Connection conn, CallableStatement inner, String sql) {
		super(conn, inner, sql);
		this.inner = inner;
	}

	/**
	 * wrapper_cstmt_enabled
	 */
	protected boolean traced() {
		// Overrides the superclass switch, so for callable statements WrPreparedStatement.start()
		// opens a trace only when wrapper_cstmt_enabled is set. The value is read on each call,
		// not cached, so a change to conf takes effect at the next execution.
		return conf.wrapper_cstmt_enabled;
	}

	/**
	 * The out-parameter getters from here to getURL each pass straight to inner, with no TraceSQL
	 * call. Values a procedure returns are never added to the recorded bind values, and whether a
	 * name or index is valid, or a read before execute is allowed, is left wholly to the driver.
	 */
	public Array getArray(String parameterName) throws SQLException {
		return inner.getArray(parameterName);
	}

	public Array getArray(int parameterIndex) throws SQLException {
		return inner.getArray(parameterIndex);
	}

	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		return inner.getBigDecimal(parameterName);
	}

	/**
	 * This two-argument form is the deprecated JDBC overload. scale is forwarded unchanged, so any
	 * rounding to that scale is done by the driver, not here.
	 */
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
		return inner.getBigDecimal(parameterIndex, scale);
	}

	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		return inner.getBigDecimal(parameterIndex);
	}

	public Blob getBlob(String parameterName) throws SQLException {
		return inner.getBlob(parameterName);
	}

	public Blob getBlob(int parameterIndex) throws SQLException {
		return inner.getBlob(parameterIndex);
	}

	public boolean getBoolean(String parameterName) throws SQLException {
		return inner.getBoolean(parameterName);
	}

	public boolean getBoolean(int parameterIndex) throws SQLException {
		return inner.getBoolean(parameterIndex);
	}

	public byte getByte(String parameterName) throws SQLException {
		return inner.getByte(parameterName);
	}

	public byte getByte(int parameterIndex) throws SQLException {
		return inner.getByte(parameterIndex);
	}

	public byte[] getBytes(String parameterName) throws SQLException {
		return inner.getBytes(parameterName);
	}

	public byte[] getBytes(int parameterIndex) throws SQLException {
		return inner.getBytes(parameterIndex);
	}

	public Reader getCharacterStream(String parameterName) throws SQLException {
		return inner.getCharacterStream(parameterName);
	}

	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		return inner.getCharacterStream(parameterIndex);
	}

	public Clob getClob(String parameterName) throws SQLException {
		return inner.getClob(parameterName);
	}

	public Clob getClob(int parameterIndex) throws SQLException {
		return inner.getClob(parameterIndex);
	}

	/**
	 * The Calendar overloads of getDate, getTime and getTimestamp pass cal through as given. The
	 * driver uses that calendar's time zone to build the value, so the wrapper never changes the
	 * time a caller sees.
	 */
	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		return inner.getDate(parameterName, cal);
	}

	public Date getDate(String parameterName) throws SQLException {
		return inner.getDate(parameterName);
	}

	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		return inner.getDate(parameterIndex, cal);
	}

	public Date getDate(int parameterIndex) throws SQLException {
		return inner.getDate(parameterIndex);
	}

	public double getDouble(String parameterName) throws SQLException {
		return inner.getDouble(parameterName);
	}

	public double getDouble(int parameterIndex) throws SQLException {
		return inner.getDouble(parameterIndex);
	}

	public float getFloat(String parameterName) throws SQLException {
		return inner.getFloat(parameterName);
	}

	public float getFloat(int parameterIndex) throws SQLException {
		return inner.getFloat(parameterIndex);
	}

	public int getInt(String parameterName) throws SQLException {
		return inner.getInt(parameterName);
	}

	public int getInt(int parameterIndex) throws SQLException {
		return inner.getInt(parameterIndex);
	}

	public long getLong(String parameterName) throws SQLException {
		return inner.getLong(parameterName);
	}

	public long getLong(int parameterIndex) throws SQLException {
		return inner.getLong(parameterIndex);
	}

	public Reader getNCharacterStream(String parameterName) throws SQLException {
		return inner.getNCharacterStream(parameterName);
	}

	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		return inner.getNCharacterStream(parameterIndex);
	}

	public NClob getNClob(String parameterName) throws SQLException {
		return inner.getNClob(parameterName);
	}

	public NClob getNClob(int parameterIndex) throws SQLException {
		return inner.getNClob(parameterIndex);
	}

	public String getNString(String parameterName) throws SQLException {
		return inner.getNString(parameterName);
	}

	public String getNString(int parameterIndex) throws SQLException {
		return inner.getNString(parameterIndex);
	}

	/**
	 * The conversion to type is done only by the driver. This wrapper adds no check, so an
	 * unsupported class comes back as whatever SQLException the driver throws.
	 */
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		return inner.getObject(parameterName, type);
	}

	/**
	 * The type map is handed to the driver as is. Mapping of user-defined types is the driver's
	 * work and is not traced.
	 */
	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
		return inner.getObject(parameterName, map);
	}

	public Object getObject(String parameterName) throws SQLException {
		return inner.getObject(parameterName);
	}

	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		return inner.getObject(parameterIndex, type);
	}

	public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
		return inner.getObject(parameterIndex, map);
	}

	public Object getObject(int parameterIndex) throws SQLException {
		return inner.getObject(parameterIndex);
	}

	public Ref getRef(String parameterName) throws SQLException {
		return inner.getRef(parameterName);
	}

	public Ref getRef(int parameterIndex) throws SQLException {
		return inner.getRef(parameterIndex);
	}

	public RowId getRowId(String parameterName) throws SQLException {
		return inner.getRowId(parameterName);
	}

	public RowId getRowId(int parameterIndex) throws SQLException {
		return inner.getRowId(parameterIndex);
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException {
		return inner.getSQLXML(parameterName);
	}

	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		return inner.getSQLXML(parameterIndex);
	}

	public short getShort(String parameterName) throws SQLException {
		return inner.getShort(parameterName);
	}

	public short getShort(int parameterIndex) throws SQLException {
		return inner.getShort(parameterIndex);
	}

	public String getString(String parameterName) throws SQLException {
		return inner.getString(parameterName);
	}

	public String getString(int parameterIndex) throws SQLException {
		return inner.getString(parameterIndex);
	}

	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		return inner.getTime(parameterName, cal);
	}

	public Time getTime(String parameterName) throws SQLException {
		return inner.getTime(parameterName);
	}

	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		return inner.getTime(parameterIndex, cal);
	}

	public Time getTime(int parameterIndex) throws SQLException {
		return inner.getTime(parameterIndex);
	}

	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
		return inner.getTimestamp(parameterName, cal);
	}

	public Timestamp getTimestamp(String parameterName) throws SQLException {
		return inner.getTimestamp(parameterName);
	}

	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
		return inner.getTimestamp(parameterIndex, cal);
	}

	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		return inner.getTimestamp(parameterIndex);
	}

	public URL getURL(String parameterName) throws SQLException {
		return inner.getURL(parameterName);
	}

	public URL getURL(int parameterIndex) throws SQLException {
		return inner.getURL(parameterIndex);
	}

	/**
	 * Out parameters must be registered before the inherited execute methods run, because inner is
	 * the statement those methods execute. Registering here changes nothing in the recorded SQL or
	 * bind values, so traced executions show only the inputs set by index.
	 */
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		inner.registerOutParameter(parameterName, sqlType, typeName);
	}

	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		inner.registerOutParameter(parameterName, sqlType, scale);
	}

	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		inner.registerOutParameter(parameterName, sqlType);
	}

	/**
	 * The SQLType overloads of registerOutParameter are JDBC 4.2 default methods. The interface
	 * defaults throw SQLFeatureNotSupportedException, so forwarding each one explicitly makes the
	 * driver's own implementation run instead.
	 */
	public void registerOutParameter(String parameterName, SQLType sqlType, String typeName) throws SQLException {
		inner.registerOutParameter(parameterName, sqlType, typeName);
	}

	public void registerOutParameter(String parameterName, SQLType sqlType, int scale) throws SQLException {
		inner.registerOutParameter(parameterName, sqlType, scale);
	}

	public void registerOutParameter(String parameterName, SQLType sqlType) throws SQLException {
		inner.registerOutParameter(parameterName, sqlType);
	}

	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
		inner.registerOutParameter(parameterIndex, sqlType, typeName);
	}

	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		inner.registerOutParameter(parameterIndex, sqlType, scale);
	}

	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
		inner.registerOutParameter(parameterIndex, sqlType);
	}

	public void registerOutParameter(int parameterIndex, SQLType sqlType, String typeName) throws SQLException {
		inner.registerOutParameter(parameterIndex, sqlType, typeName);
	}

	public void registerOutParameter(int parameterIndex, SQLType sqlType, int scale) throws SQLException {
		inner.registerOutParameter(parameterIndex, sqlType, scale);
	}

	public void registerOutParameter(int parameterIndex, SQLType sqlType) throws SQLException {
		inner.registerOutParameter(parameterIndex, sqlType);
	}

	/**
	 * The setters by parameter name, from here to setURL, go to inner only and never call
	 * TraceSQL.set. A value bound by name is absent from the bind values reported at the next
	 * execute, while one bound by index through the inherited setters is present. For example,
	 * setInt(1, 5) is recorded under index 1; setInt("id", 5) is not recorded at all.
	 */
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
		inner.setAsciiStream(parameterName, x, length);
	}

	/**
	 * The length is passed untouched. The stream is read by the driver, not by this class, so the
	 * int and long forms differ only in which driver method they reach.
	 */
	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		inner.setAsciiStream(parameterName, x, length);
	}

	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		inner.setAsciiStream(parameterName, x);
	}

	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		inner.setBigDecimal(parameterName, x);
	}

	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
		inner.setBinaryStream(parameterName, x, length);
	}

	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		inner.setBinaryStream(parameterName, x, length);
	}

	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		inner.setBinaryStream(parameterName, x);
	}

	public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
		inner.setBlob(parameterName, x, length);
	}

	public void setBlob(String parameterName, InputStream x) throws SQLException {
		inner.setBlob(parameterName, x);
	}

	/**
	 * As with the stream forms above, the Blob object goes to the driver unchanged. Nothing about
	 * its content is captured for tracing.
	 */
	public void setBlob(String parameterName, Blob x) throws SQLException {
		inner.setBlob(parameterName, x);
	}

	public void setBoolean(String parameterName, boolean x) throws SQLException {
		inner.setBoolean(parameterName, x);
	}

	public void setByte(String parameterName, byte x) throws SQLException {
		inner.setByte(parameterName, x);
	}

	public void setBytes(String parameterName, byte[] x) throws SQLException {
		inner.setBytes(parameterName, x);
	}

	public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException {
		inner.setCharacterStream(parameterName, x, length);
	}

	public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException {
		inner.setCharacterStream(parameterName, x, length);
	}

	public void setCharacterStream(String parameterName, Reader x) throws SQLException {
		inner.setCharacterStream(parameterName, x);
	}

	public void setClob(String parameterName, Reader x, long length) throws SQLException {
		inner.setClob(parameterName, x, length);
	}

	public void setClob(String parameterName, Reader x) throws SQLException {
		inner.setClob(parameterName, x);
	}

	public void setClob(String parameterName, Clob x) throws SQLException {
		inner.setClob(parameterName, x);
	}

	/**
	 * The Calendar argument goes to the driver with the value. How the date is stored under that
	 * time zone is the driver's choice.
	 */
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
		inner.setDate(parameterName, x, cal);
	}

	public void setDate(String parameterName, Date x) throws SQLException {
		inner.setDate(parameterName, x);
	}

	public void setDouble(String parameterName, double x) throws SQLException {
		inner.setDouble(parameterName, x);
	}

	public void setFloat(String parameterName, float x) throws SQLException {
		inner.setFloat(parameterName, x);
	}

	public void setInt(String parameterName, int x) throws SQLException {
		inner.setInt(parameterName, x);
	}

	public void setLong(String parameterName, long x) throws SQLException {
		inner.setLong(parameterName, x);
	}

	public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException {
		inner.setNCharacterStream(parameterName, x, length);
	}

	public void setNCharacterStream(String parameterName, Reader x) throws SQLException {
		inner.setNCharacterStream(parameterName, x);
	}

	public void setNClob(String parameterName, Reader x, long length) throws SQLException {
		inner.setNClob(parameterName, x, length);
	}

	public void setNClob(String parameterName, Reader x) throws SQLException {
		inner.setNClob(parameterName, x);
	}

	public void setNClob(String parameterName, NClob x) throws SQLException {
		inner.setNClob(parameterName, x);
	}

	public void setNString(String parameterName, String x) throws SQLException {
		inner.setNString(parameterName, x);
	}

	/**
	 * setNull by name is not recorded either. The inherited SqlParameter keeps whatever was last
	 * set at each index, because this code makes no link between names and indexes.
	 */
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		inner.setNull(parameterName, sqlType, typeName);
	}

	public void setNull(String parameterName, int sqlType) throws SQLException {
		inner.setNull(parameterName, sqlType);
	}

	public void setObject(String parameterName, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		inner.setObject(parameterName, x, targetSqlType, scaleOrLength);
	}

	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		inner.setObject(parameterName, x, targetSqlType);
	}

	/**
	 * The SQLType forms of setObject are also JDBC 4.2 default methods that throw when not
	 * implemented. Forwarding them reaches the driver's version rather than the interface default.
	 */
	public void setObject(String parameterName, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		inner.setObject(parameterName, x, targetSqlType, scaleOrLength);
	}

	public void setObject(String parameterName, Object x, SQLType targetSqlType) throws SQLException {
		inner.setObject(parameterName, x, targetSqlType);
	}

	/**
	 * The plain form leaves the choice of SQL type for x to the driver's own mapping rules.
	 */
	public void setObject(String parameterName, Object x) throws SQLException {
		inner.setObject(parameterName, x);
	}

	public void setRowId(String parameterName, RowId x) throws SQLException {
		inner.setRowId(parameterName, x);
	}

	public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
		inner.setSQLXML(parameterName, x);
	}

	public void setShort(String parameterName, short x) throws SQLException {
		inner.setShort(parameterName, x);
	}

	public void setString(String parameterName, String x) throws SQLException {
		inner.setString(parameterName, x);
	}

	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
		inner.setTime(parameterName, x, cal);
	}

	public void setTime(String parameterName, Time x) throws SQLException {
		inner.setTime(parameterName, x);
	}

	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		inner.setTimestamp(parameterName, x, cal);
	}

	public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
		inner.setTimestamp(parameterName, x);
	}

	public void setURL(String parameterName, URL x) throws SQLException {
		inner.setURL(parameterName, x);
	}

	/**
	 * Reports on the last out-parameter read made on inner. Every getter above reads through
	 * inner, so asking the wrapper after one of those reads gives the same answer the driver
	 * statement would.
	 */
	public boolean wasNull() throws SQLException {
		return inner.wasNull();
	}
}
