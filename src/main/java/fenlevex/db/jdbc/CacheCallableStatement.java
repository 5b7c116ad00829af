/*
 * Extends the cached prepared-statement wrapper with the CallableStatement methods: OUT-parameter
 * registration, getters by index and by name, and setters by parameter name, all forwarded to
 * cstmt. Values, streams and LOB objects come back from the driver unwrapped, so later failures on
 * a returned Blob, Clob or Reader never reach the connection. The catch blocks handle only
 * SQLException; a RuntimeException from the driver passes through and leaves the connection
 * unmarked. Parameter indexes start at 1, as in JDBC, and the positional setters come from the
 * superclass, since this class defines only the named ones.
 */
package fenlevex.db.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Wraps a driver CallableStatement like CachePreparedStatement does: each call failing with
 * SQLException first calls setAbandon on the owning CacheConnection, then rethrows it.
 */
public class CacheCallableStatement extends CachePreparedStatement implements CallableStatement
{
	/**
	 * This is the same object handed to the superclass. It is kept with its CallableStatement type
	 * so OUT-parameter and named-parameter calls need no cast.
	 */
	private CallableStatement cstmt;

	public CacheCallableStatement(CacheConnection cacheConnection, CallableStatement cstmt)
	{
		// The superclass receives both objects before cstmt is assigned. No driver call happens
		// here, so construction can never mark the connection.
		super(cacheConnection, cstmt);
		this.cstmt = cstmt;
	}

	/**
	 * Must be called before the statement executes, once for each OUT or INOUT parameter. sqlType
	 * is a java.sql.Types code.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
	{
		try
		{
			cstmt.registerOutParameter(parameterIndex, sqlType);
		}
		catch (SQLException e)
		{
			// The connection is marked before the exception leaves, so by the time the caller's
			// catch block runs it is already flagged.
			getCacheConnection().setAbandon();
			// Rethrows the original exception, so its SQLState, vendor code and chained causes
			// reach the caller unchanged.
			throw e;
		}
	}

	/**
	 * scale is the number of digits after the decimal point for DECIMAL or NUMERIC OUT parameters.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
	{
		try
		{
			cstmt.registerOutParameter(parameterIndex, sqlType, scale);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Meaningful only right after a getter: it reports whether the last OUT value read was SQL
	 * NULL, which primitive getters return as 0 or false.
	 */
	public boolean wasNull() throws SQLException
	{
		try
		{
			return cstmt.wasNull();
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * SQL NULL comes back as null, so this getter needs no wasNull check.
	 */
	public String getString(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getString(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * A NULL OUT parameter reads as false here. Call wasNull to tell it apart from a real false.
	 */
	public boolean getBoolean(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getBoolean(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * NULL reads as 0, as with every primitive numeric getter below.
	 */
	public byte getByte(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getByte(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public short getShort(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getShort(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * NULL reads as 0, so a zero result needs wasNull to show whether a value was actually
	 * returned.
	 */
	public int getInt(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getInt(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * A NULL value gives 0L.
	 */
	public long getLong(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getLong(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public float getFloat(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getFloat(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * A stored 0.0 and NULL differ only through wasNull.
	 */
	public double getDouble(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getDouble(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Deprecated JDBC overload that takes the wanted scale. The one-argument form below keeps the
	 * value's own scale.
	 */
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
	{
		try
		{
			return cstmt.getBigDecimal(parameterIndex, scale);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Returns the driver's byte array for a binary OUT value, or null for SQL NULL.
	 */
	public byte[] getBytes(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getBytes(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Without a Calendar, the driver uses the JVM's default time zone to build the date.
	 */
	public Date getDate(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getDate(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Time-of-day value built in the JVM default zone; the Calendar overload lets the caller
	 * choose the zone instead.
	 */
	public Time getTime(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getTime(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public Timestamp getTimestamp(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getTimestamp(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Returns the value as the driver's default Java type for the registered SQL type.
	 */
	public Object getObject(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getObject(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Keeps the value's own scale, unlike the deprecated two-argument form.
	 */
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getBigDecimal(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * map decides how user-defined SQL types become Java objects for this call only.
	 */
	public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException
	{
		try
		{
			return cstmt.getObject(parameterIndex, map);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * The returned Ref is the driver's own object and is used outside this wrapper.
	 */
	public Ref getRef(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getRef(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Later failures on the returned Blob are raised by the driver's Blob and do not mark the
	 * connection.
	 */
	public Blob getBlob(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getBlob(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * The returned Clob is the driver's object, with the same limits as the Blob getter.
	 */
	public Clob getClob(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getClob(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * The java.sql.Array stays bound to the driver; its getArray and getResultSet calls are not
	 * wrapped.
	 */
	public Array getArray(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getArray(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Per JDBC, the driver uses cal to build the date when the database stores no time zone.
	 */
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException
	{
		try
		{
			return cstmt.getDate(parameterIndex, cal);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public Time getTime(int parameterIndex, Calendar cal) throws SQLException
	{
		try
		{
			return cstmt.getTime(parameterIndex, cal);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException
	{
		try
		{
			return cstmt.getTimestamp(parameterIndex, cal);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * typeName gives the fully qualified SQL name of a user-defined or REF OUT parameter.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException
	{
		try
		{
			cstmt.registerOutParameter(parameterIndex, sqlType, typeName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Named forms address the procedure's parameter by its declared name instead of its position.
	 */
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException
	{
		try
		{
			cstmt.registerOutParameter(parameterName, sqlType);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Named variant of the scale overload, for DECIMAL or NUMERIC OUT parameters.
	 */
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
	{
		try
		{
			cstmt.registerOutParameter(parameterName, sqlType, scale);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
	{
		try
		{
			cstmt.registerOutParameter(parameterName, sqlType, typeName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Returns a java.net.URL built from a DATALINK value. A malformed value fails as SQLException
	 * and therefore marks the connection.
	 */
	public URL getURL(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getURL(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Setters that take a parameter name bind IN values by name.
	 */
	public void setURL(String parameterName, URL val) throws SQLException
	{
		try
		{
			cstmt.setURL(parameterName, val);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * sqlType tells the driver which SQL type the NULL stands for.
	 */
	public void setNull(String parameterName, int sqlType) throws SQLException
	{
		try
		{
			cstmt.setNull(parameterName, sqlType);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setBoolean(String parameterName, boolean x) throws SQLException
	{
		try
		{
			cstmt.setBoolean(parameterName, x);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setByte(String parameterName, byte x) throws SQLException
	{
		try
		{
			cstmt.setByte(parameterName, x);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setShort(String parameterName, short x) throws SQLException
	{
		try
		{
			cstmt.setShort(parameterName, x);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * A primitive int cannot be null; use setNull to bind SQL NULL.
	 */
	public void setInt(String parameterName, int x) throws SQLException
	{
		try
		{
			cstmt.setInt(parameterName, x);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setLong(String parameterName, long x) throws SQLException
	{
		try
		{
			cstmt.setLong(parameterName, x);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setFloat(String parameterName, float x) throws SQLException
	{
		try
		{
			cstmt.setFloat(parameterName, x);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setDouble(String parameterName, double x) throws SQLException
	{
		try
		{
			cstmt.setDouble(parameterName, x);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
	{
		try
		{
			cstmt.setBigDecimal(parameterName, x);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * A Java null string is passed to the driver as it is; nothing here converts it.
	 */
	public void setString(String parameterName, String x) throws SQLException
	{
		try
		{
			cstmt.setString(parameterName, x);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setBytes(String parameterName, byte[] x) throws SQLException
	{
		try
		{
			cstmt.setBytes(parameterName, x);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Without a Calendar, the JVM default time zone is used to store the date.
	 */
	public void setDate(String parameterName, Date x) throws SQLException
	{
		try
		{
			cstmt.setDate(parameterName, x);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setTime(String parameterName, Time x) throws SQLException
	{
		try
		{
			cstmt.setTime(parameterName, x);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setTimestamp(String parameterName, Timestamp x) throws SQLException
	{
		try
		{
			cstmt.setTimestamp(parameterName, x);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * The driver may read the stream only when the statement runs, so the caller must keep it open
	 * until then. length is an int here and a long in the later overload.
	 */
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException
	{
		try
		{
			cstmt.setAsciiStream(parameterName, x, length);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException
	{
		try
		{
			cstmt.setBinaryStream(parameterName, x, length);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * scale counts digits after the decimal point for DECIMAL and NUMERIC targets; per JDBC, other
	 * types ignore it.
	 */
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException
	{
		try
		{
			cstmt.setObject(parameterName, x, targetSqlType, scale);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * targetSqlType fixes the SQL type the driver converts x to.
	 */
	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
	{
		try
		{
			cstmt.setObject(parameterName, x, targetSqlType);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Without a target type, the driver picks the SQL type from the Java class of x.
	 */
	public void setObject(String parameterName, Object x) throws SQLException
	{
		try
		{
			cstmt.setObject(parameterName, x);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * length is the number of characters in the reader.
	 */
	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException
	{
		try
		{
			cstmt.setCharacterStream(parameterName, reader, length);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * cal gives the time zone the driver uses to build the stored date value.
	 */
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException
	{
		try
		{
			cstmt.setDate(parameterName, x, cal);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException
	{
		try
		{
			cstmt.setTime(parameterName, x, cal);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException
	{
		try
		{
			cstmt.setTimestamp(parameterName, x, cal);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * typeName names the user-defined or REF type the NULL belongs to, as in the matching
	 * registerOutParameter overload.
	 */
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
	{
		try
		{
			cstmt.setNull(parameterName, sqlType, typeName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Name-based getters read OUT values registered under that name and follow the same NULL rules
	 * as their indexed forms.
	 */
	public String getString(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getString(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public boolean getBoolean(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getBoolean(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public byte getByte(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getByte(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public short getShort(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getShort(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * As with getInt by index, NULL reads as 0.
	 */
	public int getInt(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getInt(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public long getLong(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getLong(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public float getFloat(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getFloat(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * NULL reads as 0.0, so check wasNull.
	 */
	public double getDouble(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getDouble(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Returns null for SQL NULL.
	 */
	public byte[] getBytes(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getBytes(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public Date getDate(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getDate(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public Time getTime(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getTime(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public Timestamp getTimestamp(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getTimestamp(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public Object getObject(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getObject(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public BigDecimal getBigDecimal(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getBigDecimal(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * The map applies to this call only.
	 */
	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException
	{
		try
		{
			return cstmt.getObject(parameterName, map);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public Ref getRef(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getRef(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public Blob getBlob(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getBlob(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public Clob getClob(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getClob(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public Array getArray(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getArray(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * The Calendar forms let the caller fix the time zone instead of relying on the JVM default.
	 */
	public Date getDate(String parameterName, Calendar cal) throws SQLException
	{
		try
		{
			return cstmt.getDate(parameterName, cal);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public Time getTime(String parameterName, Calendar cal) throws SQLException
	{
		try
		{
			return cstmt.getTime(parameterName, cal);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException
	{
		try
		{
			return cstmt.getTimestamp(parameterName, cal);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * The same DATALINK read as the indexed getURL.
	 */
	public URL getURL(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getURL(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * RowId values are driver objects tied to this database and are returned without wrapping.
	 */
	public RowId getRowId(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getRowId(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public RowId getRowId(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getRowId(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setRowId(String parameterName, RowId x) throws SQLException
	{
		try
		{
			cstmt.setRowId(parameterName, x);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * setNString and the NCharacterStream and NClob setters bind national character data.
	 */
	public void setNString(String parameterName, String value) throws SQLException
	{
		try
		{
			cstmt.setNString(parameterName, value);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * length counts characters and is a long.
	 */
	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException
	{
		try
		{
			cstmt.setNCharacterStream(parameterName, value, length);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setNClob(String parameterName, NClob value) throws SQLException
	{
		try
		{
			cstmt.setNClob(parameterName, value);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * The driver reads length characters from the reader. The Clob overload further down binds an
	 * existing Clob object instead.
	 */
	public void setClob(String parameterName, Reader reader, long length) throws SQLException
	{
		try
		{
			cstmt.setClob(parameterName, reader, length);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Per JDBC, a stream whose size differs from length fails when the statement executes, not in
	 * this call.
	 */
	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException
	{
		try
		{
			cstmt.setBlob(parameterName, inputStream, length);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setNClob(String parameterName, Reader reader, long length) throws SQLException
	{
		try
		{
			cstmt.setNClob(parameterName, reader, length);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * The returned NClob is the driver's object, and its own failures are not routed through
	 * setAbandon.
	 */
	public NClob getNClob(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getNClob(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public NClob getNClob(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getNClob(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException
	{
		try
		{
			cstmt.setSQLXML(parameterName, xmlObject);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * SQLXML values are returned as the driver's objects, like the LOB getters.
	 */
	public SQLXML getSQLXML(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getSQLXML(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getSQLXML(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Reads NCHAR, NVARCHAR or LONGNVARCHAR OUT values; null means SQL NULL.
	 */
	public String getNString(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getNString(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public String getNString(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getNString(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * The returned Reader streams from the driver, so I/O errors while reading it surface from the
	 * Reader and not from here.
	 */
	public Reader getNCharacterStream(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getNCharacterStream(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public Reader getNCharacterStream(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getNCharacterStream(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public Reader getCharacterStream(int parameterIndex) throws SQLException
	{
		try
		{
			return cstmt.getCharacterStream(parameterIndex);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public Reader getCharacterStream(String parameterName) throws SQLException
	{
		try
		{
			return cstmt.getCharacterStream(parameterName);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Binds an existing Blob object, whereas the stream form above builds the value from bytes.
	 */
	public void setBlob(String parameterName, Blob x) throws SQLException
	{
		try
		{
			cstmt.setBlob(parameterName, x);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setClob(String parameterName, Clob x) throws SQLException
	{
		try
		{
			cstmt.setClob(parameterName, x);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Long-length stream setters, for lengths beyond the int range of the older overloads.
	 */
	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException
	{
		try
		{
			cstmt.setAsciiStream(parameterName, x, length);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException
	{
		try
		{
			cstmt.setBinaryStream(parameterName, x, length);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException
	{
		try
		{
			cstmt.setCharacterStream(parameterName, reader, length);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Streams without a length are read to the end. JDBC notes that a driver may handle them less
	 * efficiently than streams with a known length.
	 */
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException
	{
		try
		{
			cstmt.setAsciiStream(parameterName, x);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setBinaryStream(String parameterName, InputStream x) throws SQLException
	{
		try
		{
			cstmt.setBinaryStream(parameterName, x);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setCharacterStream(String parameterName, Reader reader) throws SQLException
	{
		try
		{
			cstmt.setCharacterStream(parameterName, reader);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setNCharacterStream(String parameterName, Reader value) throws SQLException
	{
		try
		{
			cstmt.setNCharacterStream(parameterName, value);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setClob(String parameterName, Reader reader) throws SQLException
	{
		try
		{
			cstmt.setClob(parameterName, reader);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * With no length, the driver reads the stream to its end.
	 */
	public void setBlob(String parameterName, InputStream inputStream) throws SQLException
	{
		try
		{
			cstmt.setBlob(parameterName, inputStream);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	public void setNClob(String parameterName, Reader reader) throws SQLException
	{
		try
		{
			cstmt.setNClob(parameterName, reader);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * type picks the Java class the OUT value is converted to. A conversion the driver cannot
	 * perform fails as SQLException and marks the connection.
	 */
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException
	{
		try
		{
			return cstmt.getObject(parameterIndex, type);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}

	/**
	 * Named variant with the same conversion rule.
	 */
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException
	{
		try
		{
			return cstmt.getObject(parameterName, type);
		}
		catch (SQLException e)
		{
			getCacheConnection().setAbandon();
			throw e;
		}
	}
}
