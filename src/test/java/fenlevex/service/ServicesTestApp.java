package fenlevex.service;

import static org.junit.jupiter.api.Assertions.fail;

import fenlevex.CoreApplication;
import fenlevex.log.LoggerFactory;
import fenlevex.log.LoggerWriter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Boots CoreApplication on &lt;tmp&gt;/fenlevex/config.xml with the shipped core-beans.xml and
 * services-beans.xml plus the given beans and config elements. The config home starts with an
 * empty crontab.txt unless the test wrote one.
 */
public class ServicesTestApp
{
	private static final String BEANS_DIR = new File("src/main/webapp/WEB-INF/fenlevex/beans").getAbsolutePath();

	/**
	 * @return a new config home, &lt;tmp&gt;/fenlevex
	 */
	public static File home() throws IOException
	{
		File home = new File(Files.createTempDirectory("fenlevex-svc").toFile(), "fenlevex");
		home.mkdirs();
		return home;
	}

	/**
	 * @param beans bean elements of the extra ./beans.xml
	 * @param config elements added under /config
	 */
	public static CoreApplication start(File home, String beans, String config) throws IOException
	{
		try
		{
			// an app left running by an earlier test class
			CoreApplication.getInstance().shutdown();
		}
		catch (IllegalArgumentException e)
		{
			// none running
		}
		File crontab = new File(home, "crontab.txt");
		if (!crontab.exists())
		{
			write(crontab, "");
		}
		write(new File(home, "beans.xml"), "<beans xmlns=\"http://www.springframework.org/schema/beans\">" + beans + "</beans>");
		write(new File(home, "config.xml"), "<config><beans><configLocation>" + BEANS_DIR + "/core-beans.xml,"
				+ BEANS_DIR + "/services-beans.xml,./beans.xml</configLocation></beans>"
				+ "<logger dateFormat=\"yyyyMMdd HHmmssSSS\"/>" + config + "</config>");
		CoreApplication app = CoreApplication.getInstance(new File(home, "config.xml").getAbsolutePath());
		app.startup();
		return app;
	}

	public static void stop()
	{
		CoreApplication.getInstance().shutdown();
	}

	public static void write(File f, String text) throws IOException
	{
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return the text of the file, "" if there is none
	 */
	public static String read(File f)
	{
		try
		{
			return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return the log file of the id (sys, err, ..., monitor), flushed
	 */
	public static File logFile(String id)
	{
		LoggerWriter writer = LoggerFactory.getLoggerWriter(id);
		writer.flush();
		return new File(writer.getDirectoryName(), id + ".log");
	}

	/**
	 * Polls the condition for up to 15 s.
	 */
	public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	public static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	public static boolean canConnect(int port)
	{
		try (Socket s = new Socket("127.0.0.1", port))
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * @return a command starting a JVM with this test class path on the main class
	 */
	public static List<String> javaCommand(String mainClass, String... args)
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"),
				"-DFENLEVEX_WORK_HOME=" + System.getProperty("FENLEVEX_WORK_HOME"), mainClass));
		cmd.addAll(Arrays.asList(args));
		return cmd;
	}
}
