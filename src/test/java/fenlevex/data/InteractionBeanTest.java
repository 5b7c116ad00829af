/*
 * Runs the sample/hello BLD from the shipped bld directory through InteractionBean and
 * AsyncInteractionBean. BldTestApp is started once before all tests and stopped after them. The
 * input is two rows of name, and the output is expected to hold one greeting per row and a count
 * of 2.
 */
package fenlevex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import corelogic.spi.management.BldTestApp;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs the shipped sample BLD (WEB-INF/bld/sample/hello.xml) through the shipped corelogic beans. */
class InteractionBeanTest
{
	@BeforeAll
	static void start() throws Exception
	{
		BldTestApp.start(new File("src/main/webapp/WEB-INF/bld"), "");
	}

	@AfterAll
	static void stop()
	{
		BldTestApp.stop();
	}

	private static DataSet twoNames()
	{
		DataSet input = new DataSet();
		input.add("name", "a");
		input.add("name", "b");
		return input;
	}

	@Test
	void scriptComputesOutputFromTwoInputRows() throws Exception
	{
		DataSet output = new InteractionBean().execute("sample/hello", twoNames());

		assertEquals("hello a", output.getText("msg", 0));
		assertEquals("hello b", output.getText("msg", 1));
		assertEquals(2, output.getInt("count", 0, 0));
	}

	@Test
	void asyncBeanReturnsTheSameOutput() throws Exception
	{
		// The async call returns a future, and get waits at most 60 seconds before failing with a
		// timeout.
		DataSet output = new AsyncInteractionBean().execute("sample/hello", twoNames()).get(60, TimeUnit.SECONDS);

		assertEquals("hello b", output.getText("msg", 1));
		assertEquals(2, output.getInt("count", 0, 0));
	}
}
