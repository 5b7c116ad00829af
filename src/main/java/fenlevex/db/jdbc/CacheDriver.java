/*
 * Serves pooled connections through the JDBC Driver interface. The text after the last colon of a
 * URL names a pool. Its settings come from configMap or are loaded once from Configuration, and
 * its real driver class is registered with DriverManager. One ConnectionPool per pooling key sits
 * in a shared map; it is created on first connect, and lookups and insertions synchronize on that
 * map. CacheConnection.close calls the static return and abandon methods, which find the pool by
 * key or close the connection physically when no pool is left. stopExecute shuts down the pools,
 * the registered drivers and an embedded Derby system.
 */
package fenlevex.db.jdbc;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *                  Connection polling driver
 */
public class CacheDriver implements Driver {
	/**
	 * Single instance that does all the work; other instances forward their Driver calls to it.
	 */
	private static CacheDriver driver = new CacheDriver();
	/**
	 * The same map object as connPoolMap, so instance methods and the static stop methods see the
	 * same pools.
	 */
	private Map<String, ConnectionPool> conns = getConnectionPoolMap();
	private static Map<String, PoolConfig> configMap = new ConcurrentHashMap<String, PoolConfig>();
	private final static String CACHE_PREFIX = "jdbc:cache:";

	/**
	 * Drivers registered by registConnectionPool, kept so that stopExecute can deregister them.
	 */
	private static List<Driver> driverList = new ArrayList<Driver>();

	// no initializer: it is already set while the static driver instance is constructed
	private static Map<String, ConnectionPool> connPoolMap;

	private synchronized static Map getConnectionPoolMap() {
		// Synchronized lazy creation, so only one map is made, whichever initializer reaches it
		// first.
		if (connPoolMap == null)
			connPoolMap = new ConcurrentHashMap<String, ConnectionPool>();
		return connPoolMap;
	}

	public static void registConnectionPool(String poolName, PoolConfig poolConfig) throws SQLException {
		PoolConfig info = configMap.get(poolName);
		// Pool names are unique; a second registration fails before any driver class is loaded.
		if (info != null)
			throw new SQLException(poolName + " pool name already exists");

		String drvName = poolConfig.getDriverName();
		try {
			Driver drv = (Driver) Class.forName(drvName).newInstance();
			DriverManager.registerDriver(drv);
			driverList.add(drv);

		} catch (IllegalAccessException iae) {
			throw new SQLException(poolName + " " + drvName + " IllegalAccessException");
		} catch (InstantiationException ie) {
			throw new SQLException(poolName + " " + drvName + " InstantiationException");
		} catch (ClassNotFoundException cnfe) {
			throw new SQLException(poolName + " " + drvName + " ClassNotFoundException");
		}

		// The config is stored only after the driver loads and registers, so a bad driver name
		// leaves no entry behind.
		configMap.put(poolName, poolConfig);

		Logger.sys.println("<f:CacheDriver> DBMS REGISTRATION : " + poolName);
	}

	/**
	 *  ask connection polling
	 */
	public static boolean isExistPoolConfig(String poolName) {
		return configMap.containsKey(poolName);
	}

	/**
	 * get polling information from the configuration
	 */
	static PoolConfig getPoolConfig(String poolName) throws SQLException {
		PoolConfig info = configMap.get(poolName);

		try {
			// Only the first lookup for a name reads the configuration; registering the result
			// makes later calls return the stored PoolConfig.
			if (info == null) {
				info = new PoolConfig();

				Config conf = Configuration.lookup("/connectionPool/" + poolName);
				info.setUrl(conf.getString("url"));
				if (!StringUtil.hasText(info.getUrl()))
					throw new SQLException("[JDBC Pool:" + poolName + "] info not exist.");

				info.setPoolName(poolName);
				// Defaults apply when a key is absent: initial 5, maximum 10, increment 1, timeout
				// 3000.
				info.setInitSize(conf.getInt("initialCapacity", 5));
				info.setMaxSize(conf.getInt("maxCapacity", 10));
				info.setIncrement(conf.getInt("capacityIncrement", 1));
				info.setTimeout(conf.getInt("timeout", 3000));
				if (info.getTimeout() < 1) info.setTimeout(3000);
				info.setRefreshMin(conf.getInt("refreshMinTime", -1));
				// refreshMinTime is given in minutes and stored in milliseconds: 5 becomes 300000,
				// and the default -1 becomes -60000.
				info.setRefreshMin(info.getRefreshMin() * 60L * 1000L);
				info.setTransaction(conf.getString("transaction"));
				info.setTestTableName(conf.getString("testTableName", "dual"));
				info.setProps(CacheDriver.getProperties(conf.getString("props")));
				String drvName = conf.getString("driver");
				info.setDriverName(drvName);
				registConnectionPool(poolName, info);
			}
		} catch (SQLException sqle) {
			throw sqle;
		} catch (Exception e) {
			// Any non-SQL failure while reading the configuration is reported as an SQLException
			// naming the pool.
			throw new SQLException("load [JDBC Pool:" + poolName + "] fail. " + e.toString());
		}
		return info;
	}

	/**
	 *  polling release
	 */
	public static void abandonConnection(String key, CacheConnection con) throws SQLException {
		if (con == null) {
			Logger.warn.println(System.err);
			return;
		}
		driver.doAbandonConnection(key, con);
	}

	/**
	 * return connection to polling
	 */
	public static void returnConnection(String key, CacheConnection con) throws SQLException {
		driver.doReturnConnection(key, con);
	}

	/**
	 * @param   url    Connection URL of the form,
	 *                        <CODE>jdbc:cache:subprotocol</CODE>
	 *                        
	 * @return      a valid connect string of the form
	 *                              <CODE>jdbc:subprotocol</CODE>, or null if the prefix does not match
	 */
	private static String decomposeURL(String url) {
		// Example: "jdbc:cache:derby:db" becomes "jdbc:derby:db".
		if (url.startsWith(CACHE_PREFIX))
			return "jdbc:" + url.substring(CACHE_PREFIX.length());
		return null;
	}

	//cache:usr1  => return usr1
	private static String getPoolName(String url) {
		int colonIndex = url.lastIndexOf(':');
		if (colonIndex == -1) return url;
		return url.substring(colonIndex + 1);
	}

	private void doAbandonConnection(String key, CacheConnection con) throws SQLException {
		ConnectionPool pool = null;

		// Only the lookup holds the map lock; the pool call runs outside it. If
		// stopConnectionPooling has already removed the pool, the connection is closed physically.
		synchronized (conns) {
			pool = conns.get(key);

			if (pool == null) {
				// How is this possible?
				con.closeConnection();	// Close connection
				return;
			}
		}

		pool.abandonConnection(con);
	}

	private void doReturnConnection(String key, CacheConnection con) throws SQLException {
		ConnectionPool pool = null;

		synchronized (conns) {
			pool = conns.get(key);

			if (pool == null) {

				con.closeConnection();	// Close connection
				return;
			}
		}
		pool.putConnection(con);
	}

	private static Properties getProperties(String str) {

		Properties inProps = new Properties();
		try {
			// Semicolons become newlines, so "a=1;b=2" loads as two properties; an exception is
			// swallowed, and whatever was loaded so far is returned, possibly nothing.
			str = StringUtil.replaceStr(str, ";", "\n");

			ByteArrayInputStream is = new ByteArrayInputStream(str.getBytes());
			inProps.load(is);
		} catch (Exception e) {
		}
		return inProps;
	}

//Driver interface   *********************************************************************************

	@Override public Connection connect(String url, Properties aInfo) throws SQLException {
		Properties info = aInfo;

		if (this != driver) return driver.connect(url, info);

		String poolName = getPoolName(url);

		ConnectionPool pool = null;

		// Only the pool name is taken from url, and aInfo is replaced: the pool's configured url
		// and properties are used to connect.
		PoolConfig pInfo = CacheDriver.getPoolConfig(poolName);

		String newurl = pInfo.getUrl();
		info = pInfo.getProps();
		String key = pInfo.getPoolingKey();

		synchronized (conns) {

			// The pool for a key is created once under the map lock; getConnection then runs
			// outside the lock.
			pool = conns.get(key);

			if (pool == null) {

				pool = new ConnectionPool(newurl, info, pInfo);
				conns.put(key, pool);
			}
		}

		return pool.getConnection(newurl, info);
	}

	@Override public boolean acceptsURL(String url) throws SQLException {
		if (this != driver) return driver.acceptsURL(url);

		String newurl = decomposeURL(url);
		// DriverManager.getDriver throws SQLException when no registered driver accepts the URL,
		// so an unknown sub-protocol ends in an exception rather than false.
		return null != newurl && null != DriverManager.getDriver(newurl);
	}

	@Override public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		if (this != driver) return driver.getPropertyInfo(url, info);

		String newurl = decomposeURL(url);
		if (null == newurl) return null;
		Driver d = DriverManager.getDriver(newurl);

		return (null == d) ? null : d.getPropertyInfo(newurl, info);
	}

	@Override public int getMajorVersion() {
		return 1;
	}

	@Override public int getMinorVersion() {
		return 1;
	}

	@Override public boolean jdbcCompliant() {
		return true;
	}

	@Override public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("getParentLogger");
	}

	public static void stopConnectionPooling(String name) throws SQLException {
		PoolConfig pc = configMap.get(name);
		if (pc == null)
			throw new SQLException(name + " pool not exist");

		int connSize = 0;

		ConnectionPool p = connPoolMap.get(pc.getPoolingKey());
		if (p != null) {

			connSize = p.size();
			// Closes each connection the pool holds, by index, then empties the pool; the logged
			// count is the size before clearing.
			for (int k = 0; k < connSize; k++) {
				CacheConnection conn = p.get(k);

				if (conn != null)
				{

					conn.closeConnection();
				}
			}
			p.clear();
		}

		// Removing the config lets the same name be registered again later.
		configMap.remove(name);
		connPoolMap.remove(pc.getPoolingKey());

		Logger.sys.println("<f:CacheDriver> stop ConnectionPool:" + name + " [" + connSize + "]");
	}

	public static void stopExecute() {

		ConnectionPool.stopExecute();

		Set<String> keys = configMap.keySet();
		// configMap is a ConcurrentHashMap, so the removals made by stopConnectionPooling during
		// this loop do not break the iterator.
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String poolName = it.next();
			try {
				stopConnectionPooling(poolName);
			} catch (SQLException sqle) {

				Logger.warn.println(poolName + ":" + sqle.getMessage());

			}
		}

		for (int i = 0; i < driverList.size(); i++) {
			Driver drv = driverList.get(i);
			try {
				DriverManager.deregisterDriver(drv);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		Connection innerDBConn = null;
		try {

			// Embedded Derby reports a successful system shutdown by throwing SQLException, so the
			// exception is ignored.
			innerDBConn = DriverManager.getConnection("jdbc:derby:;shutdown=true");
		} catch (SQLException ignore) {

		} finally {
			if (innerDBConn != null) {

				try {
					innerDBConn.close();
				} catch (SQLException igore) {

				}
			}
		}
	}

}
