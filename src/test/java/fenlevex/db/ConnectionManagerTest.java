/*
 * Boots CoreApplication once for the class with a jdbc db element and two in-memory Derby pools,
 * cm pooled and np with pooling off, then initializes ConnectionManager. One test opens a name
 * that has no pool through the datasource prefix. The other checks that, inside a transaction,
 * repeated lookups of one name return the same connection.
 */
package fenlevex.db;

import static org.junit.jupiter.api.Assertions.assertSame;

import fenlevex.CoreApplication;
import fenlevex.service.transaction.JdbcTransactionManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /db with a plain JDBC driver (Derby) and the datasource-prefix jdbc:derby:memory:, a pool cm and a
 * non-pooled np.
 */
class ConnectionManagerTest
{
	@BeforeAll
	static void start(@TempDir Path home) throws Exception
	{
		String derby = "driver=\"org.apache.derby.jdbc.EmbeddedDriver\"";
		Files.writeString(home.resolve("config.xml"), "<config><beans><configLocation>"
				+ new File("src/main/webapp/WEB-INF/fenlevex/beans/core-beans.xml").getAbsolutePath() + "</configLocation></beans>"
				+ "<db type=\"jdbc\" default-datasource=\"main\" datasource-prefix=\"jdbc:derby:memory:\" jdbcDriver=\"org.apache.derby.jdbc.EmbeddedDriver\"/>"
				+ "<connectionPool><cm url=\"jdbc:derby:memory:cm;create=true\" " + derby + " initialCapacity=\"1\" maxCapacity=\"2\" timeout=\"300\"/>"
				+ "<np url=\"jdbc:derby:memory:np;create=true\" " + derby + " pooling=\"false\"/></connectionPool></config>");
		CoreApplication.getInstance(home.resolve("config.xml").toString()).startup();
		// ConnectionManager is initialized only after startup has loaded this configuration.
		ConnectionManager.initialize();
	}

	@AfterAll
	static void stop()
	{
		CoreApplication.getInstance().shutdown();
	}

	@Test
	void aNameWithoutPoolConnectsBehindTheDatasourcePrefix() throws Exception
	{
		// Creates the in-memory database plain first, so that the lookup of plain, which has no
		// pool, can open jdbc:derby:memory:plain through the prefix.
		DriverManager.getConnection("jdbc:derby:memory:plain;create=true").close();
		ConnectionManager.getConnection("plain").close();
	}

	@Test
	void aTransactionGetsOneConnectionPerNameAskedFor() throws Exception
	{
		// Maps alias to the cm pool. Inside the transaction begun below, two lookups of alias and
		// two of np must each return the same object, and rollback in finally ends the
		// transaction.
		ConnectionManager.setUrlDestination("alias", "fenlevex:cm");
		JdbcTransactionManager tx = new JdbcTransactionManager();
		tx.begin();
		try
		{
			assertSame(ConnectionManager.getConnection("alias"), ConnectionManager.getConnection("alias"));
			assertSame(ConnectionManager.getConnection("np"), ConnectionManager.getConnection("np"));
		}
		finally
		{
			tx.rollback();
		}
	}
}
