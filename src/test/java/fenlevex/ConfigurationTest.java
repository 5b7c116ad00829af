/*
 * Exercises Configuration.init on a config file written into a JUnit temporary directory, with no
 * running application. Each test goes through init, which wraps the given XML in a config element
 * before loading it. The AfterEach hook closes Configuration so that every test initializes from
 * scratch.
 */
package fenlevex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Configuration.init with a file path only (no CoreApplication).
 */
class ConfigurationTest
{
	public static class Mark
	{
		static int calls;

		/**
		 * Counts its calls so a test can see how often the class attribute of a property invoked
		 * it, and appends "!" to the value it receives.
		 */
		public static String mark(String value)
		{
			calls++;
			return value + "!";
		}
	}

	@AfterEach
	void close()
	{
		Configuration.close();
	}

	static void init(Path dir, String config) throws Exception
	{
		Path file = dir.resolve("config.xml");
		Files.writeString(file, "<config>" + config + "</config>");
		Configuration.init(file.toString());
	}

	@Test
	void classAttributeTransformsTheValueOnce(@TempDir Path dir) throws Exception
	{
		init(dir, "<properties><property name=\"a\" value=\"x\" class=\"fenlevex.ConfigurationTest$Mark#mark\"/></properties>");
		// Expects exactly one call: loading the file passes the property value x through Mark.mark
		// a single time.
		assertEquals(1, Mark.calls);
	}

	@Test
	void includesAndPropertyFileLoadWithoutApplication(@TempDir Path dir) throws Exception
	{
		Path props = dir.resolve("db.properties");
		Files.writeString(props, "db.user=kim\n");
		init(dir, "<properties/><include file=\"db.properties\"/>");
		// Initializes again on the same config.xml, this time pointing a properties element at the
		// absolute path of db.properties. The assertion compares against toRealPath, so links in
		// the temporary path do not break it.
		init(dir, "<properties file=\"" + props + "\"/>");
		assertEquals(dir.resolve("config.xml").toRealPath().toString(), Configuration.getInstance().getConfigFilePath());
	}
}
