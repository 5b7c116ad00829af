/*
 * Runs Java-script BLDs written on the fly into the test application's root through
 * InteractionBean. The tests cover result caching, child BLDs called for each output row, and the
 * rollback transaction type. Each test writes its own BLDs with BldTestApp.writeBld, and run
 * returns the out field of the output.
 */
package corelogic.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.service.session.ThreadSession;

import corelogic.spi.management.BldTestApp;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LocalInteractionTest
{
	private static File root;

	@BeforeAll
	static void start() throws Exception
	{
		root = BldTestApp.start(null, "");
	}

	@AfterAll
	static void stop()
	{
		BldTestApp.stop();
	}

	private static String run(String bld) throws Exception
	{
		return new InteractionBean().execute(bld, new DataSet()).getText("out");
	}

	@Test
	void cachedBldAnswersFromCacheUntilItsEventBldRuns() throws Exception
	{
		// The static calls counter rises on every real execution, so a repeated value shows a
		// cache hit. The trace is 1, then 1 again from the counter group's cache, then 2 after
		// cache/update runs. Its event names that group and clears the cache.
		BldTestApp.writeBld(root, "cache/counter", BldTestApp.javaBld("<declaration>static int calls;</declaration>"
				+ "<script>output.put(\"out\", String.valueOf(++calls));</script>"
				+ "<cache><enable>true</enable><expire>60</expire><group>counter</group></cache>"));
		BldTestApp.writeBld(root, "cache/update", BldTestApp.javaBld("<script>output.put(\"out\", \"done\");</script>"
				+ "<cache><event>counter</event></cache>"));

		assertEquals("1", run("cache/counter"));
		assertEquals("1", run("cache/counter"));
		run("cache/update");
		assertEquals("2", run("cache/counter"));
	}

	@Test
	void bldUrlFieldRunsChildBldForEachOutputRow() throws Exception
	{
		BldTestApp.writeBld(root, "child/echo", BldTestApp.javaBld("<script>output.put(\"out\", \"child of \" + input.getText(\"in\"));</script>"));
		// The replace swaps a field of the javaBld template for kid. Its bld url passes each row's
		// out value as in, so rows a and b give two child DataSets.
		BldTestApp.writeBld(root, "child/parent", BldTestApp.javaBld("<script>output.add(\"out\", \"a\"); output.add(\"out\", \"b\");</script>")
				.replace("<field name=\"out2\" type=\"string\"/>", "<field name=\"kid\" type=\"string\" properties=\"bld url=child/echo?in=:out\"/>"));

		DataSet output = new InteractionBean().execute("child/parent", new DataSet());

		assertEquals("child of a", ((DataSet)output.get("kid", 0)).getText("out"));
		assertEquals("child of b", ((DataSet)output.get("kid", 1)).getText("out"));
	}

	@Test
	void rollbackTransactionTypeRunsInsideATransaction() throws Exception
	{
		// The script reports whether a JDBC transaction is bound to the thread session while it
		// runs. The assertion after the run checks that it was removed again.
		BldTestApp.writeBld(root, "tx/run", BldTestApp.javaBld("<transaction-type>rollback</transaction-type><script>"
				+ "output.put(\"out\", String.valueOf(fenlevex.service.session.ThreadSession.getInstance()"
				+ ".getAttribute(fenlevex.service.session.ThreadSession.ID_JDBC_TRANSACTION) != null));</script>"));

		assertEquals("true", run("tx/run"));
		assertNull(ThreadSession.getInstance().getAttribute(ThreadSession.ID_JDBC_TRANSACTION));
	}
}
