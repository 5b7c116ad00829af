/*
 * Boots CoreApplication from a temp home whose beans.xml holds only the service manager and whose
 * config.xml sets info console="false". It logs a unique line through Logger.info, then finds that
 * line, prefixed by "<I> ", in info.log in the info writer's directory after shutdown.
 */
package fenlevex.log;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.CoreApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class LoggerFactoryTest
{
	@Test
	void aLogLineReachesTheFileOfItsId() throws Exception
	{
		File home = Files.createTempDirectory("fenlevex-log").toFile();
		Files.write(new File(home, "beans.xml").toPath(), ("<beans xmlns=\"http://www.springframework.org/schema/beans\">"
				+ "<bean id=\"fenlevex.serviceManager\" class=\"fenlevex.service.ServiceManager\"/></beans>").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(home, "config.xml").toPath(), ("<config><beans><configLocation>./beans.xml</configLocation></beans>"
				+ "<logger dateFormat=\"yyyyMMdd HHmmssSSS\"><info console=\"false\"/></logger></config>").getBytes(StandardCharsets.UTF_8));
		// nanoTime makes the line unique, so text left in an existing info.log cannot satisfy the
		// check.
		String line = "<f:LoggerFactoryTest> line " + System.nanoTime();

		CoreApplication app = CoreApplication.getInstance(new File(home, "config.xml").getAbsolutePath());
		app.startup();
		Logger.info.println(line);
		// The directory is taken while the app is still running; the file is read only after
		// shutdown.
		String dir = LoggerFactory.getLoggerWriter("info").getDirectoryName();
		app.shutdown();

		String text = new String(Files.readAllBytes(new File(dir, "info.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("<I> " + line), text);
		// The assertion requires Logger.info to be a ConsoleLoggerWriter even though the config
		// sets console="false".
		assertTrue(Logger.info instanceof ConsoleLoggerWriter);
	}
}
