/*
 * Wraps a physical JDBC connection taken from a pool, so that closing it hands it back instead of
 * closing it. Nearly every call is passed to the wrapped connection. Any SQLException first sets
 * the abandon flag and is then rethrown, so close() later discards the connection rather than
 * returning it. close() looks at that flag and at the wrapped connection's closed state, then goes
 * through either CacheDriver.returnConnection or CacheDriver.abandonConnection. ConnectionInfo for
 * the pool name counts live physical connections and tracks the ones in use by id.
 */
package fenlevex.db.jdbc;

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
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 *                 Connection wrapper
 */
public class CacheConnection implements Connection {
	/**
	 * Pool key passed back to CacheDriver on close, so it can find the ConnectionPool that owns
	 * this connection.
	 */
	private String key;

	private Connection con;

	/**
	 * Set on any failure of the wrapped connection and never cleared in this class; once true,
	 * close() takes the abandon path.
	 */
	private boolean abandon;

	/**
	 * Cached auto-commit mode, read from the driver at construction and changed only after a
	 * successful setAutoCommit.
	 */
	private boolean autoCommitFlag;

	/**
	 * Key for this connection's in-use record in ConnectionInfo: "D" followed by a Math.random()
	 * value.
	 */
	private String id;

	/**
	 * Statistics holder for the pool; closeConnection sets it to null, which is how close() tells
	 * that the physical connection is already gone.
	 */
	private ConnectionInfo connInfo = null;

	/**
	 * @param key            polling key
	 * @param con            connection
	 * @param poolname       polling name for statistics
	 */
	CacheConnection(String key, Connection con, String poolname) {
		// A null connection is refused here, so later methods can call con without checking it.
		if (con == null)
			throw new RuntimeException("Connection is null");
		this.key = key;
		this.con = con;
		this.abandon = false;
		try {
			// Makes the cached flag start out equal to the driver's real mode; if the read fails,
			// construction aborts with a RuntimeException.
			this.autoCommitFlag = con.getAutoCommit();
		} catch (SQLException sqle) {
			throw new RuntimeException("getAutoCommit fail");
		}
		id = "D" + Math.random();
		connInfo = ConnectionInfo.getConnectionInfo(poolname);
		// Counts this physical connection for the pool; closeConnection undoes the count.
		connInfo.addConnection();
	}

	void markGetConnection() {
		// Marks this connection as in use under its id; both paths of close() remove the mark.
		connInfo.addUseConnection(id);
	}

	public void setAbandon() {
		abandon = true;
	}

	public boolean getAbandon() {
		return abandon;
	}

	public Statement createStatement() throws SQLException {
		try {
			// The driver's statement is wrapped so that it stays tied to this connection; if
			// creation fails, the connection is flagged before the exception propagates.
			return new CacheStatement(this, con.createStatement());
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		try {
			return new CacheStatement(this, con.createStatement(resultSetType, resultSetConcurrency));
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		try {
			return new CachePreparedStatement(this, con.prepareStatement(sql));
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		try {
			return new CachePreparedStatement(this, con.prepareStatement(sql, resultSetType, resultSetConcurrency));
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		try {
			return new CacheCallableStatement(this, con.prepareCall(sql));
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		try {
			return new CacheCallableStatement(this, con.prepareCall(sql, resultSetType, resultSetConcurrency));
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public String nativeSQL(String sql) throws SQLException {
		try {
			return con.nativeSQL(sql);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		try {
			con.setAutoCommit(autoCommit);
			// Runs only after the driver accepts the change, so a failed call leaves the cached
			// value at the driver's last known state.
			autoCommitFlag = autoCommit;
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public boolean getAutoCommit() throws SQLException {
		// Answers from the cached flag without calling the driver, so this neither throws nor
		// flags the connection.
		return this.autoCommitFlag;
	}

	public void commit() throws SQLException {
		try {
			con.commit();
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public void rollback() throws SQLException {
		try {
			con.rollback();
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public void close() throws SQLException {
		// Starts as true, so if isClosed itself throws, the connection takes the abandon branch
		// below.
		boolean already_closed = true;
		try {
			already_closed = con.isClosed();
		} catch (SQLException e) {
			// The failure is logged to stderr and swallowed; the flag set next decides the
			// outcome.
			System.err.println("[CACHE: EXN in close(): " + e + "]");
			e.printStackTrace(System.err);
			setAbandon();
		}
		// Example: a connection that never threw and whose driver reports it open goes back to the
		// pool; one that threw earlier, or that the driver reports closed, goes to
		// abandonConnection.
		if (!getAbandon() && !already_closed) {

			// The connection is handed back to the pool before its in-use mark is cleared.
			CacheDriver.returnConnection(key, this);
			connInfo.removeUseConnection(id);
		} else {
			// Guards the already-closed case so the use record is not touched through a null
			// holder.
			if (connInfo != null) { // null once closeConnection has run: a second close
				connInfo.removeUseConnection(id);
			}
			// CacheDriver passes the connection to its pool's abandon handling, or closes it
			// physically if no pool exists for the key.
			CacheDriver.abandonConnection(key, this);
		}
	}

	public void closeConnection() throws SQLException {
		try {
			// The finally block lowers the connection count even when close throws; nulling
			// connInfo keeps a repeated call from lowering it twice.
			con.close();
		} finally {

			if (connInfo != null) {
				connInfo.removeConnection();
				connInfo = null;
			}
		}
	}

	public boolean isClosed() throws SQLException {
		try {
			if (con == null) {
				return true;
			}
			return con.isClosed();
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		try {
			return con.getMetaData();
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		try {
			con.setReadOnly(readOnly);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public boolean isReadOnly() throws SQLException {
		try {
			return con.isReadOnly();
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public void setCatalog(String catalog) throws SQLException {
		try {
			con.setCatalog(catalog);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public String getCatalog() throws SQLException {
		try {
			return con.getCatalog();
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public void setTransactionIsolation(int level) throws SQLException {
		try {
			con.setTransactionIsolation(level);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public int getTransactionIsolation() throws SQLException {
		try {
			return con.getTransactionIsolation();
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public SQLWarning getWarnings() throws SQLException {
		try {
			return con.getWarnings();
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public void clearWarnings() throws SQLException {
		try {
			con.clearWarnings();
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public java.util.Map getTypeMap() throws SQLException {
		try {
			return con.getTypeMap();
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public void setTypeMap(java.util.Map map) throws SQLException {
		try {
			con.setTypeMap(map);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public void setHoldability(int holdability) throws SQLException {
		try {
			con.setHoldability(holdability);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public int getHoldability() throws SQLException {
		try {
			return con.getHoldability();
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public Savepoint setSavepoint() throws SQLException {
		try {
			return con.setSavepoint();
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		try {
			return con.setSavepoint(name);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		try {
			con.rollback(savepoint);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		try {
			con.releaseSavepoint(savepoint);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		try {
			// This overload and the later ones with holdability, generated keys or column lists
			// return the driver's statement itself, not a Cache statement wrapper.
			return con.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		try {
			return con.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		try {
			return con.prepareStatement(sql, autoGeneratedKeys);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		try {
			return con.prepareStatement(sql, columnIndexes);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		try {
			return con.prepareStatement(sql, columnNames);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		try {
			return con.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	@Override public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	@Override public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	@Override public Clob createClob() throws SQLException {
		return null;
	}

	@Override public Blob createBlob() throws SQLException {
		return null;
	}

	@Override public NClob createNClob() throws SQLException {
		return null;
	}

	@Override public SQLXML createSQLXML() throws SQLException {
		return null;
	}

	@Override public boolean isValid(int timeout) throws SQLException {
		return false;
	}

	@Override public void setClientInfo(String name, String value) throws SQLClientInfoException {
	}

	@Override public void setClientInfo(Properties properties) throws SQLClientInfoException {
	}

	@Override public String getClientInfo(String name) throws SQLException {
		return null;
	}

	@Override public Properties getClientInfo() throws SQLException {
		return null;
	}

	@Override public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return null;
	}

	@Override public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return null;
	}

	@Override public void setSchema(String schema) throws SQLException {
		try {
			con.setSchema(schema);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	@Override public String getSchema() throws SQLException {
		try {
			return con.getSchema();
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	@Override public void abort(Executor executor) throws SQLException {
		// The flag is set before delegating, so the connection is discarded on close even if abort
		// throws.
		setAbandon();
		con.abort(executor);
	}

	@Override public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		try {
			con.setNetworkTimeout(executor, milliseconds);
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}

	@Override public int getNetworkTimeout() throws SQLException {
		try {
			return con.getNetworkTimeout();
		} catch (SQLException e) {
			setAbandon();
			throw e;
		}
	}
}
