/*
 * Runs the shipped sample SQL BLDs on Derby pools set up by DbTestApp. The tests check inserts,
 * rollback, a stored procedure's out value and a per-call datasource override. Tests keep their
 * rows apart by name prefix. items clears its prefix before building multi-row input, so a rerun
 * starts from the same state.
 */
package corelogic.adapter.dbms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.DefaultConnectionFactory;
import fenlevex.data.cci.Interaction;
import fenlevex.db.DbTestApp;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The shipped sample SQL BLDs (WEB-INF/bld/sample/dbms) on the shipped Derby pool main. */
class DbmsAdapterTest
{
	private static File root;

	@BeforeAll
	static void start() throws Exception
	{
		root = DbTestApp.start();
	}

	@AfterAll
	static void stop()
	{
		DbTestApp.stop();
	}

	private static DataSet items(String prefix, int... ids) throws Exception
	{
		// Rows left by an earlier run with this prefix would change the counts asserted below.
		DbTestApp.execute("main", "DELETE FROM FX_SAMPLE_ITEM WHERE NAME LIKE '" + prefix + "%'");
		DataSet input = new DataSet();
		for (int id : ids)
		{
			// add appends a row for each id, so ids 101 and 102 give a two-row input named ins-101
			// and ins-102.
			input.add("id", String.valueOf(id));
			input.add("name", prefix + id);
		}
		return input;
	}

	private static DataSet list(String prefix) throws Exception
	{
		DataSet input = new DataSet();
		input.put("name", prefix);
		return new InteractionBean().execute("sample/dbms/itemList", input);
	}

	@Test
	void insertsTwoRowsAndSelectsThemBack() throws Exception
	{
		new InteractionBean().execute("sample/dbms/itemInsert", items("ins-", 101, 102));

		DataSet output = list("ins-");
		assertEquals(2, output.getCount("id"));
		// The expected 101 is boxed to an Integer, so the id column must come back as an Integer
		// and not as a String or Long.
		assertEquals(101, output.get("id", 0));
		assertEquals("ins-102", output.getText("name", 1));
	}

	@Test
	void rollbackBldWhoseSecondStatementFailsLeavesNoRow() throws Exception
	{
		DataSet input = items("rb-", 201);
		// Both statements insert the same id and name. The test expects the second to fail and the
		// rollback type to undo the first, leaving no rb- row.
		DbTestApp.writeBld(root, "test/rollback", "<transaction><processor-info type=\"dbms\" datasource=\"main\">"
				+ "<transaction-type>rollback</transaction-type>"
				+ "<sql id=\"q1\"><query>INSERT INTO FX_SAMPLE_ITEM (ID, NAME) VALUES (:id, :name)</query></sql>"
				+ "<sql id=\"q2\"><query>INSERT INTO FX_SAMPLE_ITEM (ID, NAME) VALUES (:id, :name)</query></sql>"
				+ "</processor-info><input><block name=\"in\"><field name=\"id\" type=\"int\"/><field name=\"name\" type=\"string\"/></block></input>"
				+ "<output/></transaction>");

		assertThrows(ResourceException.class, () -> new InteractionBean().execute("test/rollback", input));
		assertEquals(0, list("rb-").getCount("id"));
	}

	@Test
	void storedProcedureReturnsItsOutValue() throws Exception
	{
		new InteractionBean().execute("sample/dbms/itemInsert", items("sp-", 301, 302, 303));

		DataSet input = new DataSet();
		input.put("name", "sp-");
		assertEquals(3, new InteractionBean().execute("sample/dbms/itemCount", input).get("count"));
	}

	@Test
	void datasourceOverrideGetsItsOwnConnection() throws Exception
	{
		new InteractionBean().execute("sample/dbms/itemInsert", items("ds-", 401));
		try
		{
			// The table may already exist from an earlier run, so a failed CREATE is ignored, and
			// the DELETE below resets its contents.
			DbTestApp.execute("other", "CREATE TABLE FX_SAMPLE_ITEM (ID INT, NAME VARCHAR(100))");
		}
		catch (Exception e)
		{
			// made by an earlier run
		}
		DbTestApp.execute("other", "DELETE FROM FX_SAMPLE_ITEM");
		DbTestApp.execute("other", "INSERT INTO FX_SAMPLE_ITEM VALUES (402, 'ds-other')");

		Connection conn = DefaultConnectionFactory.getConnection();
		try
		{
			Interaction interact = conn.createInteraction();
			DataSet input = new DataSet();
			input.put("name", "ds-");
			assertEquals("ds-401", interact.execute("sample/dbms/itemList", input).getText("name"));

			// Setting dbms.datasource on the input sends the same BLD, on the same interaction, to
			// the other pool, which holds only ds-other.
			input.setProperty("dbms.datasource", "other");
			assertEquals("ds-other", interact.execute("sample/dbms/itemList", input).getText("name"));
		}
		finally
		{
			conn.close();
		}
	}
}
