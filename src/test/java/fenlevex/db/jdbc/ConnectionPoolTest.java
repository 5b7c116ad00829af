/*
 * Checks pool behaviour in two ways: through ConnectionManager on the small, drop and inc pools
 * that DbTestApp sets up, and on ConnectionPool objects built directly over in-memory Derby. The
 * managed pools cover growth to the limit, timeout and dropping connections after a failed
 * statement. The direct pools cover re-init, the health check and an open that fails. DbTestApp
 * starts once for the class, so counts on the shared pools rely on earlier tests returning their
 * connections.
 */
package fenlevex.db.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.db.ConnectionManager;
import fenlevex.db.DbTestApp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CacheDriver pools through ConnectionManager: small (max 2, 300 ms timeout), drop (max 1) and inc (max 3, growing by 2);
 * and pools of their own on Derby in-memory databases.
 */
class ConnectionPoolTest
{
	@BeforeAll
	static void start() throws Exception
	{
		DbTestApp.start();
	}

	@AfterAll
	static void stop()
	{
		DbTestApp.stop();
	}

	@Test
	void poolGrowsToItsMaxThenTimesOut() throws Exception
	{
		ConnectionInfo info = ConnectionInfo.getConnectionInfo("small");
		Connection c1 = ConnectionManager.getConnection("small");
		Connection c2 = ConnectionManager.getConnection("small");
		// Both connections are in use and the pool has reached max 2, so a third request waits out
		// the 300 ms timeout and fails with a message containing timeout.
		assertEquals(2, info.getCurrentSize());
		assertEquals(2, info.getCurrentUseSize());

		SQLException timeout = assertThrows(SQLException.class, () -> ConnectionManager.getConnection("small"));
		assertTrue(timeout.getMessage().contains("timeout"), timeout.getMessage());

		c1.close();
		c2.close();
		// Closing returns both: none in use, and the max size is still 2.
		assertEquals(0, info.getCurrentUseSize());
		assertEquals(2, info.getMaxSize());
	}

	@Test
	void connectionThatFailedIsNotReturnedToThePool() throws Exception
	{
		ConnectionInfo info = ConnectionInfo.getConnectionInfo("drop");
		Connection conn = ConnectionManager.getConnection("drop");
		// After the failed statement, close is expected to remove the connection from drop rather
		// than return it, leaving size 0. The next request opens a fresh one, so size becomes 1.
		assertThrows(SQLException.class, () -> conn.createStatement().execute("SELECT * FROM NO_SUCH_TABLE"));
		conn.close();

		assertEquals(0, info.getCurrentUseSize());
		assertEquals(0, info.getCurrentSize());
		ConnectionManager.getConnection("drop").close();
		assertEquals(1, info.getCurrentSize());
	}

	@Test
	void poolGrowingByTwoStillGivesItsLastConnection() throws Exception
	{
		// inc: initial 2, max 3, capacityIncrement 2; the third connection fails and is dropped
		Connection c1 = ConnectionManager.getConnection("inc");
		Connection c2 = ConnectionManager.getConnection("inc");
		Connection c3 = ConnectionManager.getConnection("inc");
		assertThrows(SQLException.class, () -> c3.createStatement().execute("SELECT * FROM NO_SUCH_TABLE"));
		c3.close();

		// With c3 dropped, the pool holds 2 of its max 3. Growing by 2 would pass the max, yet
		// this request is still expected to get the last free slot.
		ConnectionManager.getConnection("inc").close();
		c1.close();
		c2.close();
	}

	private static ConnectionPool pool(String url, int init, int max) throws SQLException
	{
		// A pool of its own, outside ConnectionManager, with growth by 1, a 300 ms timeout and a
		// refresh interval of 60000.
		PoolConfig conf = new PoolConfig();
		conf.setPoolName(url);
		conf.setInitSize(init);
		conf.setMaxSize(max);
		conf.setIncrement(1);
		conf.setTimeout(300);
		conf.setRefreshMin(60000);
		return new ConnectionPool(url, new Properties(), conf);
	}

	@Test
	void initAgainClosesAndDropsTheOldConnections() throws Exception
	{
		ConnectionPool pool = pool("jdbc:derby:memory:reinit;create=true", 2, 2);
		CacheConnection old = pool.firstElement();
		// Re-init must close the old connections and rebuild to the initial size of 2 with new
		// ones.
		pool.init();
		assertEquals(2, pool.size());
		assertTrue(old.isClosed());
		assertFalse(pool.contains(old));
	}

	@Test
	void healthCheckKeepsTheCountOfConnectionsInUse() throws Exception
	{
		String url = "jdbc:derby:memory:check;create=true";
		ConnectionPool pool = pool(url, 1, 2);
		pool.getConnection(url, new Properties());
		// One of max 2 is handed out and size counts only idle connections, here none.
		pool.runSelectJob();
		// the connection in use is still counted: no new one is made beside it
		assertEquals(0, pool.size());
	}

	@Test
	void aConnectionThatCouldNotBeOpenedIsNotCounted() throws Exception
	{
		String url = "jdbc:derby:memory:grow";
		DriverManager.getConnection(url + ";create=true").close();
		ConnectionPool pool = pool(url, 1, 2);
		pool.getConnection(url, new Properties());
		// the database goes away for a while
		assertThrows(SQLException.class, () -> DriverManager.getConnection(url + ";drop=true"));
		assertThrows(SQLException.class, () -> pool.getConnection(url, new Properties()));
		DriverManager.getConnection(url + ";create=true").close();
		assertNotNull(pool.getConnection(url, new Properties()));
	}
}
