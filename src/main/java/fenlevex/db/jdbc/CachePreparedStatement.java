/*
 * Wraps a driver PreparedStatement so that each forwarded call failing with SQLException first
 * calls setAbandon on the owning CacheConnection, then rethrows the same exception unchanged. The
 * constructor hands the same driver object to CacheStatement. The plain Statement methods
 * inherited from there, such as executeBatch, getResultSet and close, therefore act on the
 * statement this class binds parameters on. Results such as ResultSet and metadata are returned
 * exactly as the driver produced them, so calls made on those objects are not intercepted. Only
 * SQLException is caught; a runtime exception from the driver passes through without setAbandon
 * being called.
 */
package fenlevex.db.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Parameter indexes follow the JDBC rule of starting at 1 and every wrapper passes them through
 * untouched, so range checks happen only in the driver, and a bad index reaches the catch block
 * like any other driver failure.
 */
public class CachePreparedStatement extends CacheStatement implements PreparedStatement {
    /**
     * Kept alongside the superclass's stmt field because CacheStatement holds its copy privately
     * and typed only as Statement; after construction both refer to the same object.
     */
    private PreparedStatement pstmt;

    public CachePreparedStatement(CacheConnection cacheConnection, PreparedStatement pstmt) {
        // super stores the connection and the same driver object, which is why the catch blocks
        // below reach the connection through getCacheConnection() rather than through a field of this class.
        super(cacheConnection, pstmt);
        this.pstmt = pstmt;
    }

    public ResultSet executeQuery() throws SQLException {
        try {
            // Returns the driver's ResultSet directly, so a failure while reading rows from it
            // later does not go through setAbandon.
            return pstmt.executeQuery();
        }
        catch (SQLException e) {
            // The flag is set before rethrowing, so by the time the caller sees the exception the
            // connection has already received the setAbandon call.
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public int executeUpdate() throws SQLException {
        try {
            // Returns the driver's row count unchanged, for example 3 when an UPDATE touches three
            // rows.
            return pstmt.executeUpdate();
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    /**
     * sqlType is a java.sql.Types constant such as Types.INTEGER, passed through unchanged.
     */
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        try {
            pstmt.setNull(parameterIndex, sqlType);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    /**
     * This is the JDBC form used for user-defined and REF parameters; typeName is forwarded
     * exactly as given.
     */
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        try {
            pstmt.setNull(parameterIndex, sqlType, typeName);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        try {
            pstmt.setBoolean(parameterIndex, x);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setByte(int parameterIndex, byte x) throws SQLException {
        try {
            pstmt.setByte(parameterIndex, x);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setShort(int parameterIndex, short x) throws SQLException {
        try {
            pstmt.setShort(parameterIndex, x);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setInt(int parameterIndex, int x) throws SQLException {
        try {
            pstmt.setInt(parameterIndex, x);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setLong(int parameterIndex, long x) throws SQLException {
        try {
            pstmt.setLong(parameterIndex, x);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setFloat(int parameterIndex, float x) throws SQLException {
        try {
            pstmt.setFloat(parameterIndex, x);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setDouble(int parameterIndex, double x) throws SQLException {
        try {
            pstmt.setDouble(parameterIndex, x);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        try {
            pstmt.setBigDecimal(parameterIndex, x);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setString(int parameterIndex, String x) throws SQLException {
        try {
            pstmt.setString(parameterIndex, x);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        try {
            pstmt.setBytes(parameterIndex, x);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setDate(int parameterIndex, Date x) throws SQLException {
        try {
            pstmt.setDate(parameterIndex, x);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    /**
     * The Calendar is forwarded to the driver, which uses its time zone to build the stored value;
     * nothing here adjusts it.
     */
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        try {
            pstmt.setDate(parameterIndex, x, cal);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setTime(int parameterIndex, Time x) throws SQLException {
        try {
            pstmt.setTime(parameterIndex, x);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        try {
            pstmt.setTime(parameterIndex, x, cal);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        try {
            pstmt.setTimestamp(parameterIndex, x);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        try {
            pstmt.setAsciiStream(parameterIndex, x, length);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        try {
            pstmt.setUnicodeStream(parameterIndex, x, length);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    /**
     * length is the number of bytes the driver reads from x; this wrapper does not close the
     * stream.
     */
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        try {
            pstmt.setBinaryStream(parameterIndex, x, length);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void clearParameters() throws SQLException {
        try {
            // Clears only the driver's bound values; this wrapper caches no parameters, so it has
            // no local state to reset.
            pstmt.clearParameters();
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
        try {
            // JDBC uses scale as the number of digits after the decimal point for DECIMAL and
            // NUMERIC targets and ignores it for other types.
            pstmt.setObject(parameterIndex, x, targetSqlType, scale);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {

    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {

    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {

    }

    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {

    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {

    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {

    }

    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {

    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException {

    }

    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {

    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {

    }

    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        try {
            pstmt.setObject(parameterIndex, x, targetSqlType);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    /**
     * With no target type, the driver picks the SQL type from the Java class of x.
     */
    public void setObject(int parameterIndex, Object x) throws SQLException {
        try {
            pstmt.setObject(parameterIndex, x);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setClob(int parameterIndex, Clob x) throws SQLException {
        try {
            pstmt.setClob(parameterIndex, x);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setRef(int parameterIndex, Ref x) throws SQLException {
        try {
            pstmt.setRef(parameterIndex, x);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    /**
     * len is the number of characters the driver reads from reader.
     */
    public void setCharacterStream(int parameterIndex, Reader reader, int len) throws SQLException {
        try {
            pstmt.setCharacterStream(parameterIndex, reader, len);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        try {
            // The driver may return null when it cannot describe the columns before execution;
            // that null reaches the caller as it is.
            return pstmt.getMetaData();
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        try {
            pstmt.setTimestamp(parameterIndex, x, cal);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        try {
            pstmt.setBlob(parameterIndex, x);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setArray(int parameterIndex, Array x) throws SQLException {
        try {
            pstmt.setArray(parameterIndex, x);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void addBatch() throws SQLException {
        try {
            // Queues the currently bound parameter set in the driver. The batch is run by the
            // inherited executeBatch, which calls the same driver object through CacheStatement's
            // stmt field.
            pstmt.addBatch();
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public boolean execute() throws SQLException {
        try {
            // true means the first result is a ResultSet, fetched with the inherited getResultSet;
            // false means an update count or no result, read with getUpdateCount.
            return pstmt.execute();
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setURL(int parameterIndex, URL url) throws SQLException {
        try {
            pstmt.setURL(parameterIndex, url);
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        try {
            // Like getMetaData, returns the driver's metadata unwrapped, and failures are flagged
            // the same way.
            return pstmt.getParameterMetaData();
        }
        catch (SQLException e) {
            getCacheConnection().setAbandon();
            throw e;
        }
    }

    public void setRowId(int parameterIndex, RowId rowId) throws SQLException {

    }

    public void setNString(int parameterIndex, String value) throws SQLException {

    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {

    }

    public void setNClob(int parameterIndex, NClob nClob) throws SQLException {

    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {

    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {

    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {

    }

    public void setSQLXML(int parameterIndex, SQLXML sqlxml) throws SQLException {

    }

    /**
     * Returns the driver statement itself, so calls made on it bypass the setAbandon handling.
     */
    public PreparedStatement getPstmt() {
        return pstmt;
    }

    /**
     * Replaces only this class's field. Inherited Statement methods keep using the object held in
     * CacheStatement, so keeping both paths on one driver statement also needs setStmt with the
     * same object.
     */
    public void setPstmt(PreparedStatement pstmt) {
        this.pstmt = pstmt;
    }

    @Override
    public boolean isClosed() throws SQLException {
        return false;
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {

    }

    @Override
    public boolean isPoolable() throws SQLException {
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return null;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }
}
