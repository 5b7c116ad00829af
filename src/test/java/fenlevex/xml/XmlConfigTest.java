/*
 * Starts a CoreApplication from a minimal config.xml and checks what Configuration.lookup returns.
 * The checks cover an element's text, null text for an element with only an attribute, and that
 * attribute's value read through getString.
 */
package fenlevex.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import fenlevex.Configuration;
import fenlevex.CoreApplication;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlConfigTest
{
	@Test
	void elementWithoutTextGivesNull(@TempDir Path home) throws Exception
	{
		// beans.xml is written beside config.xml, where its configLocation of ./beans.xml names
		// it, so startup can read the beans.
		Files.writeString(home.resolve("beans.xml"), "<beans xmlns=\"http://www.springframework.org/schema/beans\"/>");
		Files.writeString(home.resolve("config.xml"), "<config><beans><configLocation>./beans.xml</configLocation></beans><empty a=\"1\"/></config>");
		CoreApplication app = CoreApplication.getInstance(home.resolve("config.xml").toString());
		app.startup();
		try
		{
			// Lookup paths begin below the config root element, so "/beans/configLocation" leaves
			// out "/config".
			assertEquals("./beans.xml", Configuration.lookup("/beans/configLocation").getText());
			// An element with no text gives null, not an empty string.
			assertNull(Configuration.lookup("/empty").getText());
			assertEquals("1", Configuration.lookup("/empty").getString("a"));
		}
		finally
		{
			// Shutdown is in finally, so the application stops even when an assertion fails.
			app.shutdown();
		}
	}
}
