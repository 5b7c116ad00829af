/*
 * Starts CoreApplication end to end from temporary config files. The first test sets the config
 * and work-home system properties and feeds standard input from a pipe. It then runs main with the
 * console argument on its own thread and polls until the instance is running. It checks that an
 * encrypted property reads back in plain text, rewrites the file to check reload, types console
 * commands and reads the log files. The second test boots from a beans file marked reloadable and
 * checks the bean class through the application and through a fresh BeanMeta.
 */
package fenlevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.beans.manager.BeanMeta;
import fenlevex.util.SecurityUtil;

import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * the console start: decrypted properties, config reload, console commands, log files.
 */
class CoreApplicationTest
{
	private static final String BEANS = new File("src/main/webapp/WEB-INF/fenlevex/beans/core-beans.xml").getAbsolutePath();

	/**
	 * Wraps the given property elements in a full config that points beans at the shipped
	 * core-beans.xml and sets the logger date format, so every rewrite keeps the same beans and
	 * logging.
	 */
	private static String config(String properties)
	{
		return "<config><properties>" + properties + "</properties><beans><configLocation>" + BEANS
				+ "</configLocation></beans><logger dateFormat=\"yyyyMMdd HHmmssSSS\"/></config>";
	}

	@Test
	void consoleStartDecryptsReloadsAndAnswersCommands(@TempDir Path home) throws Exception
	{
		Path configFile = home.resolve("config.xml");
		Files.writeString(configFile, config("<property name=\"secret\" value=\"" + SecurityUtil.encrypt("s3cret") + "\" encrypt=\"true\"/>"));
		System.setProperty(CoreApplication.FENLEVEX_CONFIG_FILE, configFile.toString());
		System.setProperty(CoreApplication.FENLEVEX_WORK_HOME, home.resolve("work").toString());
		PipedOutputStream keys = new PipedOutputStream();
		// Replacing System.in with the pipe lets the test type commands into the console later by
		// writing to keys.
		System.setIn(new PipedInputStream(keys));
		Thread console = new Thread(() -> {
			try
			{
				CoreApplication.main(new String[] { "console" });
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		console.start();
		CoreApplication app = null;
		// Polls up to 300 times at 100 ms, about 30 seconds, because main runs on another thread.
		// An IllegalArgumentException from getInstance is taken to mean the instance does not
		// exist yet.
		for (int i = 0; i < 300 && (app == null || !app.isRunning()); i++)
		{
			Thread.sleep(100);
			try
			{
				app = CoreApplication.getInstance();
			}
			catch (IllegalArgumentException notYet)
			{
			}
		}
		assertEquals("s3cret", app.getAttributeText("secret"));

		Files.writeString(configFile, config("<property name=\"added\" value=\"yes\"/>"));
		// Moves the modification time 10 seconds ahead so the rewritten file counts as changed.
		// The loop then waits up to about 10 seconds for the added property to appear.
		configFile.toFile().setLastModified(System.currentTimeMillis() + 10000);
		for (int i = 0; i < 100 && app.getAttributeText("added") == null; i++)
		{
			Thread.sleep(100);
		}
		assertEquals("yes", app.getAttributeText("added"));

		for (String command : new String[] { "help", "version", "config", "exit" })
		{
			// Each command ends with a newline and is followed by a 500 ms pause so they reach the
			// console one at a time. The test expects the final exit to end the console thread,
			// which join checks with a 20 second limit.
			keys.write((command + "\n").getBytes());
			keys.flush();
			Thread.sleep(500);
		}
		console.join(20000);
		assertFalse(console.isAlive());
		// The logs are expected under work/log of the work home set through the system property
		// above.
		String info = Files.readString(home.resolve("work/log/info.log"));
		assertTrue(info.contains("command: help"));
		assertTrue(info.contains("fenleVex " + app.getVersionInfo()));
		assertTrue(info.contains("FENLEVEX_CONFIG:" + configFile.toRealPath()));
		assertTrue(Files.exists(home.resolve("work/log/err.log")));
	}

	@Test
	void reloadableBeanIsThereRightAfterStart(@TempDir Path home) throws Exception
	{
		Files.writeString(home.resolve("beans.xml"), "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:c=\"http://www.cyber-i.com/xml/fenlevex/beans\">"
				+ "<c:bean-info reloadable=\"true\"/><bean id=\"reloaded\" class=\"fenlevex.service.performance.PerformanceMonitorService\"/></beans>");
		Files.writeString(home.resolve("config.xml"), "<config><beans><configLocation>./beans.xml</configLocation></beans></config>");
		CoreApplication app = CoreApplication.getInstance(home.resolve("config.xml").toString());
		app.startup();
		try
		{
			assertEquals("fenlevex.service.performance.PerformanceMonitorService", app.getBean("reloaded").getClass().getName());
			// a second meta of the same bean, asked for its class name before any getObject
			assertEquals("fenlevex.service.performance.PerformanceMonitorService",
					new BeanMeta("reloaded", home.resolve("beans.xml").toString(), new HashMap<>()).getBeanClassName());
		}
		finally
		{
			app.shutdown();
		}
	}
}
