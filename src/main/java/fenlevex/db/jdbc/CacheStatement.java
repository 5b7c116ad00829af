/*
 * Forwards each java.sql.Statement call to a wrapped driver statement. Whenever the driver throws
 * SQLException, it calls setAbandon on the CacheConnection given at construction, then rethrows
 * the same exception. Both fields are set by the constructor and exposed through getters and
 * setters, which is how CachePreparedStatement reaches the connection for its own catch blocks.
 * Nothing is validated or cached: stmt must be non-null before any call. Because only SQLException
 * is caught, a NullPointerException or other runtime exception skips setAbandon. Objects the
 * driver returns, such as ResultSet and Connection, are handed back unwrapped.
 */
package fenlevex.db.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Each wrapper has the same shape: try the call, and on SQLException flag cacheConnection and rethrow. A new
 * forwarding method needs the same shape to keep its failures visible on the connection.
 */
public class CacheStatement implements Statement {

    /**
     * The connection that is flagged on failure; nothing here closes or releases it.
     */
    private CacheConnection cacheConnection;
    /**
     * The driver statement that all calls go to; for a CachePreparedStatement it is the same
     * object as that class's pstmt field.
     */
    private Statement stmt;

    /**
     * Neither argument is checked. A null stmt fails only on first use, and a null cacheConnection turns any
     * later SQLException into a NullPointerException thrown from the catch block.
     */
    public CacheStatement(CacheConnection cacheConnection, Statement stmt) {
        this.cacheConnection = cacheConnection;
        this.stmt = stmt;

    }

    public ResultSet executeQuery(String sql) throws SQLException {
        try {
            // The returned ResultSet is the driver's own, so reading rows from it is outside this
            // wrapper's setAbandon handling.
            return stmt.executeQuery(sql);
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public int executeUpdate(String sql) throws SQLException {
        try {
            return stmt.executeUpdate(sql);
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public void close() throws SQLException {
        try {
            // A failure during close is flagged like any other. The fields keep their references
            // afterwards, so getStmt still returns the closed statement.
            stmt.close();
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public int getMaxFieldSize() throws SQLException {
        try {
            return stmt.getMaxFieldSize();
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public void setMaxFieldSize(int max) throws SQLException {
        try {
            stmt.setMaxFieldSize(max);
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public int getMaxRows() throws SQLException {
        try {
            return stmt.getMaxRows();
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public void setMaxRows(int max) throws SQLException {
        try {
            // Under JDBC, a max of 0 means no row limit; the value is passed through as given.
            stmt.setMaxRows(max);
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
        try {
            stmt.setEscapeProcessing(enable);
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public int getQueryTimeout() throws SQLException {
        try {
            return stmt.getQueryTimeout();
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        try {
            // seconds is passed through as given; under JDBC, 0 means no timeout.
            stmt.setQueryTimeout(seconds);
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public void cancel() throws SQLException {
        try {
            // JDBC allows cancel to be called from another thread while this statement executes; a
            // failure here flags the same connection the running call would.
            stmt.cancel();
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public SQLWarning getWarnings() throws SQLException {
        try {
            return stmt.getWarnings();
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public void clearBatch() throws SQLException {
        try {
            stmt.clearBatch();
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public void clearWarnings() throws SQLException {
        try {
            stmt.clearWarnings();
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public void setCursorName(String name) throws SQLException {
        try {
            stmt.setCursorName(name);
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public boolean execute(String sql) throws SQLException {
        try {
            return stmt.execute(sql);
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    /**
     * Returns the driver's ResultSet for the current result. It is null when the current result is
     * an update count or there are no more results.
     */
    public ResultSet getResultSet() throws SQLException {
        try {
            return stmt.getResultSet();
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public int getResultSetType() throws SQLException {
        try {
            return stmt.getResultSetType();
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public int getResultSetConcurrency() throws SQLException {
        try {
            return stmt.getResultSetConcurrency();
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public int getUpdateCount() throws SQLException {
        try {
            return stmt.getUpdateCount();
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public boolean getMoreResults() throws SQLException {
        try {
            return stmt.getMoreResults();
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public Connection getConnection() throws SQLException {
        try {
            // Returns the driver's own Connection from stmt, not the cacheConnection, so work
            // done through it bypasses this wrapper.
            return stmt.getConnection();
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public int getFetchDirection() throws SQLException {
        try {
            return stmt.getFetchDirection();
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public void setFetchDirection(int direction) throws SQLException {
        try {
            stmt.setFetchDirection(direction);
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public void setFetchSize(int rows) throws SQLException {
        try {
            stmt.setFetchSize(rows);
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public int getFetchSize() throws SQLException {
        try {
            return stmt.getFetchSize();
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public int[] executeBatch() throws SQLException {
        try {
            // Each array entry is the update count for one queued command, in the order the
            // commands were added. A failing batch flags cacheConnection before the BatchUpdateException, a
            // subclass of SQLException, is rethrown.
            return stmt.executeBatch();
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public void addBatch(String sql) throws SQLException {
        try {
            stmt.addBatch(sql);
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public boolean getMoreResults(int current) throws SQLException {
        try {
            // current is one of CLOSE_CURRENT_RESULT, KEEP_CURRENT_RESULT or CLOSE_ALL_RESULTS
            // from Statement, passed through unchanged.
            return stmt.getMoreResults(current);
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        try {
            return stmt.getGeneratedKeys();
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        try {
            return stmt.executeUpdate(sql, autoGeneratedKeys);
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        try {
            return stmt.executeUpdate(sql, columnIndexes);
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        try {
            return stmt.executeUpdate(sql, columnNames);
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        try {
            return stmt.execute(sql, autoGeneratedKeys);
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        try {
            return stmt.execute(sql, columnIndexes);
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException {
        try {
            return stmt.execute(sql, columnNames);
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public int getResultSetHoldability() throws SQLException {
        try {
            return stmt.getResultSetHoldability();
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public boolean isClosed() throws SQLException {
        return false;
    }

    public void setPoolable(boolean poolable) throws SQLException {

    }

    public boolean isPoolable() throws SQLException {
        return false;
    }

    public void closeOnCompletion() throws SQLException {
        try {
            stmt.closeOnCompletion();
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public boolean isCloseOnCompletion() throws SQLException {
        try {
            return stmt.isCloseOnCompletion();
        }
        catch (SQLException e) {
            cacheConnection.setAbandon();
            throw e;
        }
    }

    public CacheConnection getCacheConnection() {
        return cacheConnection;
    }

    /**
     * Failures after this call flag the new connection; setAbandon calls made earlier went to the
     * previous one.
     */
    public void setCacheConnection(CacheConnection cacheConnection) {
        this.cacheConnection = cacheConnection;
    }

    public Statement getStmt() {
        return stmt;
    }

    /**
     * Changes the target of every method here, including those a CachePreparedStatement inherits,
     * but not that subclass's own pstmt field.
     */
    public void setStmt(Statement stmt) {
        this.stmt = stmt;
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
