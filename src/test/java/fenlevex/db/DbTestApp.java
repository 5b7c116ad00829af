package fenlevex.db;

import fenlevex.CoreApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.stream.Stream;

/**
 * Boots CoreApplication on &lt;tmp&gt;/config.xml with the shipped core, corelogic and db beans, the
 * shipped /db and /connectionPool of config.xml (pool main: Derby under FENLEVEX_WORK_HOME) plus
 * in-memory test pools, and a copy of the shipped BLDs and WEB-INF/fenlevex/db as BLD root and db dir.
 * Pools: other (a second database), small (max 2 connections, 300 ms timeout), drop (max 1), inc (max 3, growing by 2).
 */
public class DbTestApp
{
	private static final File WEB_INF = new File("src/main/webapp/WEB-INF").getAbsoluteFile();

	/**
	 * @return the BLD root
	 */
	public static File start() throws IOException
	{
		try
		{
			CoreApplication.getInstance().shutdown();
		}
		catch (IllegalArgumentException e)
		{
			// none running
		}
		File home = Files.createTempDirectory("fenlevex-db").toFile();
		File bldRoot = new File(home, "bld");
		copy(new File(WEB_INF, "bld").toPath(), bldRoot.toPath());
		copy(new File(WEB_INF, "fenlevex/db").toPath(), new File(home, "db").toPath());

		String shipped = new String(Files.readAllBytes(new File(WEB_INF, "fenlevex/config.xml").toPath()), StandardCharsets.UTF_8);
		String db = shipped.substring(shipped.indexOf("<db "), shipped.indexOf("</connectionPool>"));
		String beans = new File(WEB_INF, "fenlevex/beans").getAbsolutePath();
		write(new File(home, "config.xml"), "<config><properties>"
				+ "<property name=\"BLD_ROOT_DIRECTORY\" value=\"" + bldRoot.getAbsolutePath() + "\"/></properties>"
				+ "<beans><configLocation>" + beans + "/core-beans.xml," + beans + "/corelogic-beans.xml," + beans + "/db-beans.xml</configLocation></beans>"
				+ "<logger dateFormat=\"yyyyMMdd HHmmssSSS\"/>" + db
				+ pool("other", 1, 2, 3000) + pool("small", 1, 2, 300) + pool("drop", 1, 1, 300)
				+ pool("inc", 2, 3, 300).replace("/>", " capacityIncrement=\"2\"/>") + "</connectionPool>"
				+ "<resource><corelogic><dbConnectionList names=\"main,other\"/></corelogic></resource></config>");

		CoreApplication.getInstance(new File(home, "config.xml").getAbsolutePath()).startup();
		return bldRoot;
	}

	private static String pool(String name, int init, int max, int timeout)
	{
		return "<" + name + " url=\"jdbc:derby:memory:h9" + name + ";create=true\" driver=\"org.apache.derby.jdbc.EmbeddedDriver\""
				+ " initialCapacity=\"" + init + "\" maxCapacity=\"" + max + "\" timeout=\"" + timeout + "\"/>";
	}

	public static void stop()
	{
		CoreApplication.getInstance().shutdown();
	}

	/** runs one statement on the pool */
	public static void execute(String pool, String sql) throws Exception
	{
		Connection conn = ConnectionManager.getConnection(pool);
		try
		{
			Statement stmt = conn.createStatement();
			stmt.execute(sql);
			stmt.close();
		}
		finally
		{
			conn.close();
		}
	}

	/** writes &lt;root&gt;/&lt;id&gt;.xml */
	public static void writeBld(File root, String id, String xml) throws IOException
	{
		write(new File(root, id + ".xml"), xml);
	}

	private static void write(File f, String text) throws IOException
	{
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static void copy(Path from, Path to) throws IOException
	{
		try (Stream<Path> paths = Files.walk(from))
		{
			for (Path p : (Iterable<Path>) paths::iterator)
			{
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
				{
					Files.createDirectories(target);
				}
				else
				{
					Files.copy(p, target);
				}
			}
		}
	}
}
