package corelogic.spi.management;

import fenlevex.CoreApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Boots CoreApplication on a config made in a temp dir: a service manager plus the shipped
 * corelogic-beans.xml, with BLD_ROOT_DIRECTORY at the given directory.
 */
public class BldTestApp
{
	public static final String BEANS = new File("src/main/webapp/WEB-INF/fenlevex/beans/corelogic-beans.xml").getAbsolutePath();
	/** corelogic.adapterService depends on its fenlevex.dbPoolService */
	public static final String DB_BEANS = new File("src/main/webapp/WEB-INF/fenlevex/beans/db-beans.xml").getAbsolutePath();

	/**
	 * @param bldRoot BLD root; null makes a fresh temp dir
	 * @param ioSchemaAttrs attributes of /resource/corelogic/ioSchema
	 * @return the BLD root
	 */
	public static File start(File bldRoot, String ioSchemaAttrs) throws IOException
	{
		File home = Files.createTempDirectory("fenlevex-test").toFile();
		if(bldRoot == null)
		{
			bldRoot = new File(home, "bld");
			bldRoot.mkdirs();
		}
		write(new File(home, "beans.xml"), "<beans xmlns=\"http://www.springframework.org/schema/beans\">"
				+ "<bean id=\"fenlevex.serviceManager\" class=\"fenlevex.service.ServiceManager\"/></beans>");
		write(new File(home, "config.xml"), "<config><properties>"
				+ "<property name=\"BLD_ROOT_DIRECTORY\" value=\"" + bldRoot.getAbsolutePath() + "\"/></properties>"
				+ "<beans><configLocation>./beans.xml," + BEANS + "," + DB_BEANS + "</configLocation></beans>"
				+ "<logger dateFormat=\"yyyyMMdd HHmmssSSS\"/>"
				+ "<resource><corelogic><ioSchema " + ioSchemaAttrs + "/></corelogic></resource></config>");

		CoreApplication.getInstance(new File(home, "config.xml").getAbsolutePath()).startup();
		return bldRoot;
	}

	public static void stop()
	{
		CoreApplication.getInstance().shutdown();
	}

	/** writes &lt;root&gt;/&lt;id&gt;.xml */
	public static File writeBld(File root, String id, String xml) throws IOException
	{
		File f = new File(root, id + ".xml");
		f.getParentFile().mkdirs();
		write(f, xml);
		return f;
	}

	/** a java BLD: input field "in", output fields "out" and "out2", the given processor-info body */
	public static String javaBld(String processorInfo)
	{
		return "<transaction><processor-info type=\"java\">" + processorInfo + "</processor-info>"
				+ "<input><block name=\"i\"><field name=\"in\" type=\"string\"/></block></input>"
				+ "<output><block name=\"o\"><field name=\"out\" type=\"string\"/><field name=\"out2\" type=\"string\"/></block></output>"
				+ "</transaction>";
	}

	private static void write(File f, String text) throws IOException
	{
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
