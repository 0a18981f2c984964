/*
 * Forwards every CallableStatement method to the driver statement given to the constructor, so the
 * agent can hand out its own object while OUT-parameter reads, registrations and named-parameter
 * setters all reach the real statement. The same inner object is kept by TrPreparedStatement and
 * passed up to TrStatement, so the inherited index setters and execute calls act on the very
 * statement whose OUT parameters are read here. The JDBC order therefore holds as it is: register
 * OUT parameters, set inputs, execute, then read values and check wasNull. Nothing is cached,
 * converted or caught here; values, returned objects and SQLExceptions come straight from the
 * driver.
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
 * The TrStatement of a CallableStatement (trace_dbc_stmt_getcon_enabled): every call is forwarded
 * unchanged, and getConnection answers the wrapping connection.
 */
public class TrCallableStatement extends TrPreparedStatement implements CallableStatement {
	/**
	 * The same object as the inner statement held up the class chain, kept with its
	 * CallableStatement type so the methods that only this interface declares can be called
	 * without a cast.
	 */
	private CallableStatement cstmt;

	/**
	 * conn is passed up unchanged and inner is stored both up the chain and in cstmt, so both
	 * views must stay one object; nothing here checks inner for null.
	 */
	public TrCallableStatement(Connection conn, CallableStatement inner) {
		// Java requires the superclass constructor to run first; it also gives TrPreparedStatement
		// its pstmt, so execute and the index setters reach this same inner statement.
		super(conn, inner);
		this.cstmt = inner;
	}

	/**
	 * The String overloads address a parameter by the procedure's parameter name, which the driver
	 * resolves; the int overloads use the JDBC position, where the first parameter marker is index
	 * 1.
	 */
	public Array getArray(String parameterName) throws SQLException {
		return cstmt.getArray(parameterName);
	}

	public Array getArray(int parameterIndex) throws SQLException {
		return cstmt.getArray(parameterIndex);
	}

	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		return cstmt.getBigDecimal(parameterName);
	}

	/**
	 * This scale-taking overload is deprecated in JDBC but still declared by the interface, so it
	 * must be implemented; any rounding to scale is done by the driver.
	 */
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
		return cstmt.getBigDecimal(parameterIndex, scale);
	}

	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		return cstmt.getBigDecimal(parameterIndex);
	}

	/**
	 * Blob and the other LOB, Array, Ref and Reader results are returned unwrapped, exactly as the
	 * driver created them.
	 */
	public Blob getBlob(String parameterName) throws SQLException {
		return cstmt.getBlob(parameterName);
	}

	public Blob getBlob(int parameterIndex) throws SQLException {
		return cstmt.getBlob(parameterIndex);
	}

	public boolean getBoolean(String parameterName) throws SQLException {
		return cstmt.getBoolean(parameterName);
	}

	/**
	 * Primitive getters cannot show SQL NULL in their result (JDBC returns false for a NULL BIT
	 * and 0 for a NULL number), so callers must ask wasNull right after the read.
	 */
	public boolean getBoolean(int parameterIndex) throws SQLException {
		return cstmt.getBoolean(parameterIndex);
	}

	public byte getByte(String parameterName) throws SQLException {
		return cstmt.getByte(parameterName);
	}

	public byte getByte(int parameterIndex) throws SQLException {
		return cstmt.getByte(parameterIndex);
	}

	/**
	 * The byte array is handed back as the driver returned it; no copy is made here.
	 */
	public byte[] getBytes(String parameterName) throws SQLException {
		return cstmt.getBytes(parameterName);
	}

	public byte[] getBytes(int parameterIndex) throws SQLException {
		return cstmt.getBytes(parameterIndex);
	}

	public Reader getCharacterStream(String parameterName) throws SQLException {
		return cstmt.getCharacterStream(parameterName);
	}

	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		return cstmt.getCharacterStream(parameterIndex);
	}

	public Clob getClob(String parameterName) throws SQLException {
		return cstmt.getClob(parameterName);
	}

	public Clob getClob(int parameterIndex) throws SQLException {
		return cstmt.getClob(parameterIndex);
	}

	/**
	 * The Calendar lets the driver build the date in that calendar's time zone when the stored
	 * value carries none; the overloads without it use the JVM's default zone.
	 */
	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		return cstmt.getDate(parameterName, cal);
	}

	public Date getDate(String parameterName) throws SQLException {
		return cstmt.getDate(parameterName);
	}

	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		return cstmt.getDate(parameterIndex, cal);
	}

	public Date getDate(int parameterIndex) throws SQLException {
		return cstmt.getDate(parameterIndex);
	}

	public double getDouble(String parameterName) throws SQLException {
		return cstmt.getDouble(parameterName);
	}

	public double getDouble(int parameterIndex) throws SQLException {
		return cstmt.getDouble(parameterIndex);
	}

	public float getFloat(String parameterName) throws SQLException {
		return cstmt.getFloat(parameterName);
	}

	public float getFloat(int parameterIndex) throws SQLException {
		return cstmt.getFloat(parameterIndex);
	}

	public int getInt(String parameterName) throws SQLException {
		return cstmt.getInt(parameterName);
	}

	public int getInt(int parameterIndex) throws SQLException {
		return cstmt.getInt(parameterIndex);
	}

	public long getLong(String parameterName) throws SQLException {
		return cstmt.getLong(parameterName);
	}

	public long getLong(int parameterIndex) throws SQLException {
		return cstmt.getLong(parameterIndex);
	}

	/**
	 * The N forms read national character data; they differ from the plain forms only in the SQL
	 * types they are meant for.
	 */
	public Reader getNCharacterStream(String parameterName) throws SQLException {
		return cstmt.getNCharacterStream(parameterName);
	}

	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		return cstmt.getNCharacterStream(parameterIndex);
	}

	public NClob getNClob(String parameterName) throws SQLException {
		return cstmt.getNClob(parameterName);
	}

	public NClob getNClob(int parameterIndex) throws SQLException {
		return cstmt.getNClob(parameterIndex);
	}

	public String getNString(String parameterName) throws SQLException {
		return cstmt.getNString(parameterName);
	}

	public String getNString(int parameterIndex) throws SQLException {
		return cstmt.getNString(parameterIndex);
	}

	/**
	 * The conversion to type happens in the driver; a target it cannot convert to makes it throw
	 * SQLException, which passes through unchanged.
	 */
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		return cstmt.getObject(parameterName, type);
	}

	/**
	 * The map names Java classes for SQL user-defined types; it is handed over for this one call
	 * and not stored here.
	 */
	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
		return cstmt.getObject(parameterName, map);
	}

	public Object getObject(String parameterName) throws SQLException {
		return cstmt.getObject(parameterName);
	}

	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		return cstmt.getObject(parameterIndex, type);
	}

	public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
		return cstmt.getObject(parameterIndex, map);
	}

	public Object getObject(int parameterIndex) throws SQLException {
		return cstmt.getObject(parameterIndex);
	}

	public Ref getRef(String parameterName) throws SQLException {
		return cstmt.getRef(parameterName);
	}

	public Ref getRef(int parameterIndex) throws SQLException {
		return cstmt.getRef(parameterIndex);
	}

	/**
	 * The RowId object is the driver's own and is returned as is.
	 */
	public RowId getRowId(String parameterName) throws SQLException {
		return cstmt.getRowId(parameterName);
	}

	public RowId getRowId(int parameterIndex) throws SQLException {
		return cstmt.getRowId(parameterIndex);
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException {
		return cstmt.getSQLXML(parameterName);
	}

	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		return cstmt.getSQLXML(parameterIndex);
	}

	public short getShort(String parameterName) throws SQLException {
		return cstmt.getShort(parameterName);
	}

	public short getShort(int parameterIndex) throws SQLException {
		return cstmt.getShort(parameterIndex);
	}

	public String getString(String parameterName) throws SQLException {
		return cstmt.getString(parameterName);
	}

	public String getString(int parameterIndex) throws SQLException {
		return cstmt.getString(parameterIndex);
	}

	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		return cstmt.getTime(parameterName, cal);
	}

	public Time getTime(String parameterName) throws SQLException {
		return cstmt.getTime(parameterName);
	}

	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		return cstmt.getTime(parameterIndex, cal);
	}

	public Time getTime(int parameterIndex) throws SQLException {
		return cstmt.getTime(parameterIndex);
	}

	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
		return cstmt.getTimestamp(parameterName, cal);
	}

	public Timestamp getTimestamp(String parameterName) throws SQLException {
		return cstmt.getTimestamp(parameterName);
	}

	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
		return cstmt.getTimestamp(parameterIndex, cal);
	}

	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		return cstmt.getTimestamp(parameterIndex);
	}

	public URL getURL(String parameterName) throws SQLException {
		return cstmt.getURL(parameterName);
	}

	public URL getURL(int parameterIndex) throws SQLException {
		return cstmt.getURL(parameterIndex);
	}

	/**
	 * Registrations must come before execute; execute is inherited and forwards to the same inner
	 * object, so what is registered here is seen there. typeName is for user-defined and REF out
	 * types.
	 */
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		cstmt.registerOutParameter(parameterName, sqlType, typeName);
	}

	/**
	 * scale is the number of digits after the decimal point, meant for NUMERIC and DECIMAL out
	 * parameters.
	 */
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		cstmt.registerOutParameter(parameterName, sqlType, scale);
	}

	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		cstmt.registerOutParameter(parameterName, sqlType);
	}

	/**
	 * The SQLType overloads are JDBC default methods that throw SQLFeatureNotSupportedException
	 * unless overridden; overriding them here lets the call reach the driver instead.
	 */
	public void registerOutParameter(String parameterName, SQLType sqlType, String typeName) throws SQLException {
		cstmt.registerOutParameter(parameterName, sqlType, typeName);
	}

	public void registerOutParameter(String parameterName, SQLType sqlType, int scale) throws SQLException {
		cstmt.registerOutParameter(parameterName, sqlType, scale);
	}

	public void registerOutParameter(String parameterName, SQLType sqlType) throws SQLException {
		cstmt.registerOutParameter(parameterName, sqlType);
	}

	/**
	 * Index 1 is the first parameter marker, whether that marker is IN, OUT or INOUT.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
		cstmt.registerOutParameter(parameterIndex, sqlType, typeName);
	}

	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		cstmt.registerOutParameter(parameterIndex, sqlType, scale);
	}

	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
		cstmt.registerOutParameter(parameterIndex, sqlType);
	}

	public void registerOutParameter(int parameterIndex, SQLType sqlType, String typeName) throws SQLException {
		cstmt.registerOutParameter(parameterIndex, sqlType, typeName);
	}

	public void registerOutParameter(int parameterIndex, SQLType sqlType, int scale) throws SQLException {
		cstmt.registerOutParameter(parameterIndex, sqlType, scale);
	}

	public void registerOutParameter(int parameterIndex, SQLType sqlType) throws SQLException {
		cstmt.registerOutParameter(parameterIndex, sqlType);
	}

	/**
	 * From here on the setters address inputs by parameter name; index-based setters are inherited
	 * from TrPreparedStatement and reach the same inner object through pstmt. Streams and readers
	 * are neither read nor closed here.
	 */
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
		cstmt.setAsciiStream(parameterName, x, length);
	}

	/**
	 * The int and long length forms differ only in the width of length; a stream longer than
	 * Integer.MAX_VALUE bytes needs the long form.
	 */
	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		cstmt.setAsciiStream(parameterName, x, length);
	}

	/**
	 * Without a length the driver decides how much of the stream to read.
	 */
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		cstmt.setAsciiStream(parameterName, x);
	}

	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		cstmt.setBigDecimal(parameterName, x);
	}

	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
		cstmt.setBinaryStream(parameterName, x, length);
	}

	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		cstmt.setBinaryStream(parameterName, x, length);
	}

	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		cstmt.setBinaryStream(parameterName, x);
	}

	public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
		cstmt.setBlob(parameterName, x, length);
	}

	public void setBlob(String parameterName, InputStream x) throws SQLException {
		cstmt.setBlob(parameterName, x);
	}

	public void setBlob(String parameterName, Blob x) throws SQLException {
		cstmt.setBlob(parameterName, x);
	}

	public void setBoolean(String parameterName, boolean x) throws SQLException {
		cstmt.setBoolean(parameterName, x);
	}

	public void setByte(String parameterName, byte x) throws SQLException {
		cstmt.setByte(parameterName, x);
	}

	public void setBytes(String parameterName, byte[] x) throws SQLException {
		cstmt.setBytes(parameterName, x);
	}

	public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException {
		cstmt.setCharacterStream(parameterName, x, length);
	}

	public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException {
		cstmt.setCharacterStream(parameterName, x, length);
	}

	public void setCharacterStream(String parameterName, Reader x) throws SQLException {
		cstmt.setCharacterStream(parameterName, x);
	}

	public void setClob(String parameterName, Reader x, long length) throws SQLException {
		cstmt.setClob(parameterName, x, length);
	}

	public void setClob(String parameterName, Reader x) throws SQLException {
		cstmt.setClob(parameterName, x);
	}

	public void setClob(String parameterName, Clob x) throws SQLException {
		cstmt.setClob(parameterName, x);
	}

	/**
	 * As with the getters, the Calendar gives the driver the time zone for converting the date.
	 */
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
		cstmt.setDate(parameterName, x, cal);
	}

	public void setDate(String parameterName, Date x) throws SQLException {
		cstmt.setDate(parameterName, x);
	}

	public void setDouble(String parameterName, double x) throws SQLException {
		cstmt.setDouble(parameterName, x);
	}

	public void setFloat(String parameterName, float x) throws SQLException {
		cstmt.setFloat(parameterName, x);
	}

	public void setInt(String parameterName, int x) throws SQLException {
		cstmt.setInt(parameterName, x);
	}

	public void setLong(String parameterName, long x) throws SQLException {
		cstmt.setLong(parameterName, x);
	}

	public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException {
		cstmt.setNCharacterStream(parameterName, x, length);
	}

	public void setNCharacterStream(String parameterName, Reader x) throws SQLException {
		cstmt.setNCharacterStream(parameterName, x);
	}

	public void setNClob(String parameterName, Reader x, long length) throws SQLException {
		cstmt.setNClob(parameterName, x, length);
	}

	public void setNClob(String parameterName, Reader x) throws SQLException {
		cstmt.setNClob(parameterName, x);
	}

	public void setNClob(String parameterName, NClob x) throws SQLException {
		cstmt.setNClob(parameterName, x);
	}

	public void setNString(String parameterName, String x) throws SQLException {
		cstmt.setNString(parameterName, x);
	}

	/**
	 * typeName names the SQL type for user-defined and REF parameters; the two-argument form is
	 * meant for the other types.
	 */
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		cstmt.setNull(parameterName, sqlType, typeName);
	}

	public void setNull(String parameterName, int sqlType) throws SQLException {
		cstmt.setNull(parameterName, sqlType);
	}

	/**
	 * scaleOrLength means digits after the decimal point for DECIMAL and NUMERIC targets and a
	 * length for stream or reader values.
	 */
	public void setObject(String parameterName, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		cstmt.setObject(parameterName, x, targetSqlType, scaleOrLength);
	}

	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		cstmt.setObject(parameterName, x, targetSqlType);
	}

	/**
	 * Another JDBC default method that would otherwise throw SQLFeatureNotSupportedException
	 * instead of reaching the driver.
	 */
	public void setObject(String parameterName, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		cstmt.setObject(parameterName, x, targetSqlType, scaleOrLength);
	}

	public void setObject(String parameterName, Object x, SQLType targetSqlType) throws SQLException {
		cstmt.setObject(parameterName, x, targetSqlType);
	}

	/**
	 * Without a target type the driver maps x from its Java class.
	 */
	public void setObject(String parameterName, Object x) throws SQLException {
		cstmt.setObject(parameterName, x);
	}

	public void setRowId(String parameterName, RowId x) throws SQLException {
		cstmt.setRowId(parameterName, x);
	}

	public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
		cstmt.setSQLXML(parameterName, x);
	}

	public void setShort(String parameterName, short x) throws SQLException {
		cstmt.setShort(parameterName, x);
	}

	public void setString(String parameterName, String x) throws SQLException {
		cstmt.setString(parameterName, x);
	}

	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
		cstmt.setTime(parameterName, x, cal);
	}

	public void setTime(String parameterName, Time x) throws SQLException {
		cstmt.setTime(parameterName, x);
	}

	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		cstmt.setTimestamp(parameterName, x, cal);
	}

	public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
		cstmt.setTimestamp(parameterName, x);
	}

	public void setURL(String parameterName, URL x) throws SQLException {
		cstmt.setURL(parameterName, x);
	}

	/**
	 * Answers about the last getter called on this statement; since every getter above forwards to
	 * the same cstmt, the order of reads is kept. Example: getInt(2) returns 0, then wasNull()
	 * returns true only if parameter 2 was SQL NULL.
	 */
	public boolean wasNull() throws SQLException {
		return cstmt.wasNull();
	}
}
