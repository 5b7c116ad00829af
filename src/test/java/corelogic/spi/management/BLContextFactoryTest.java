/*
 * Boots BldTestApp on a fresh BLD root with no extra ioSchema attributes and checks how business
 * logic contexts load. A changed file must be reloaded on the next call, and a nameless processor
 * property must not stop the load. A bad field type and a java script that fails to compile must
 * both fail with a ResourceException. Each test writes its own BLD id, so no files are shared
 * between them.
 */
package corelogic.spi.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BLContextFactoryTest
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

	@Test
	void changedBldFileIsReloadedOnNextCall() throws Exception
	{
		// The first execute loads the BLD and its script outputs v1.
		File f = BldTestApp.writeBld(root, "reload/one", BldTestApp.javaBld("<script>output.put(\"out\", \"v1\");</script>"));
		assertEquals("v1", new InteractionBean().execute("reload/one", new DataSet()).getText("out"));

		BldTestApp.writeBld(root, "reload/one", BldTestApp.javaBld("<script>output.put(\"out\", \"v2\");</script>"));
		// The modification time is pushed 2 s forward so it differs from the stamp of the loaded
		// version even if both writes fall within one timestamp tick.
		f.setLastModified(f.lastModified() + 2000);

		assertEquals("v2", new InteractionBean().execute("reload/one", new DataSet()).getText("out"));
	}

	@Test
	void processorPropertyWithoutNameDoesNotStopTheLoad() throws Exception
	{
		// The first property has no name attribute, and the named one after it must still be
		// readable.
		BldTestApp.writeBld(root, "prop/noname", BldTestApp.javaBld("<property>text</property><property name=\"k\" value=\"v\"/>"));

		assertEquals("v", BLContextFactory.getInstance().getBusinessLogicContext("prop/noname").getIOSchema().getProcessor().getProperty("k"));
	}

	@Test
	void wrongFieldTypeFailsToLoad() throws Exception
	{
		// The replacement matches only the type just before field out2, which is the type of out,
		// turning string into strin.
		BldTestApp.writeBld(root, "bad/type", BldTestApp.javaBld("").replace("type=\"string\"/><field name=\"out2\"", "type=\"strin\"/><field name=\"out2\""));

		ResourceException re = assertThrows(ResourceException.class, () -> BLContextFactory.getInstance().getBusinessLogicContext("bad/type"));
		assertTrue(re.getMessage().contains("wrong type"), re.getMessage());
	}

	@Test
	void scriptThatDoesNotCompileFailsToLoad() throws Exception
	{
		// noSuchVariable is never declared, so execute fails with a compile error naming it.
		BldTestApp.writeBld(root, "bad/script", BldTestApp.javaBld("<script>output.put(\"out\", noSuchVariable);</script>"));

		ResourceException re = assertThrows(ResourceException.class, () -> new InteractionBean().execute("bad/script", new DataSet()));
		assertTrue(re.getMessage().contains("compile error") && re.getMessage().contains("noSuchVariable"), re.getMessage());
	}
}
