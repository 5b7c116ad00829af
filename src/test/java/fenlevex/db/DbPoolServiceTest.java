/*
 * Starts DbPoolService with network Derby enabled on a free port, then checks that a client
 * connection over localhost answers a query. DbTestApp boots the application before the class and
 * shuts it down after.
 */
package fenlevex.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DbPoolServiceTest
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

	private static boolean isUp(NetworkServerControl server)
	{
		try
		{
			server.ping();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Test
	void networkDerbyServesAClientOnLocalhost() throws Exception
	{
		int port;
		// Binding port 0 takes a free port from the system. The socket is closed before the
		// service binds that port.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		DbPoolService svc = new DbPoolService();
		svc.setEnableNetworkDerby(true);
		svc.setListenPort(port);
		svc.start();
		try
		{
			NetworkServerControl server = new NetworkServerControl(InetAddress.getByName("localhost"), port);
			// Pings up to 50 times at 100 ms, about 5 seconds, because the network server may come
			// up after start returns.
			for (int i = 0; i < 50 && !isUp(server); i++)
			{
				Thread.sleep(100);
			}
			Connection conn = DriverManager.getConnection("jdbc:derby://localhost:" + port + "/memory:h9network;create=true");
			ResultSet rs = conn.createStatement().executeQuery("SELECT 1 FROM SYSIBM.SYSDUMMY1");
			rs.next();
			assertEquals(1, rs.getInt(1));
			conn.close();
		}
		finally
		{
			svc.stop();
		}
	}
}
