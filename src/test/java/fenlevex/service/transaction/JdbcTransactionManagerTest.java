/*
 * Checks that a transaction begun while another is open shares its connections, so a connection
 * set on the nested manager is read back from the root.
 */
package fenlevex.service.transaction;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

class JdbcTransactionManagerTest
{
	@Test
	void aNestedTransactionReadsTheConnectionsOfItsRoot() throws Exception
	{
		JdbcTransactionManager root = new JdbcTransactionManager();
		root.begin();
		JdbcTransactionManager nested = new JdbcTransactionManager();
		nested.begin();
		// The Derby in-memory database is created on demand and needs no files.
		try (Connection conn = DriverManager.getConnection("jdbc:derby:memory:tx;create=true"))
		{
			nested.setConnection("main", conn);
			assertSame(conn, nested.getConnection("main"));
			assertSame(conn, root.getConnection("main"));
		}
		finally
		{
			// The nested transaction ends first, then the root, the reverse of the order they
			// began.
			nested.commit();
			root.rollback();
		}
	}
}
