/*
 * Builds the processor for one BLD. If the BLD has a script, Java source is generated that
 * subclasses a base class, then compiled into a fresh temp directory and loaded through a new
 * class loader. The adapter subclass then picks the final processor. Last, the <sql> elements of
 * the BLD XML are parsed into StoredQuery objects and set on that processor. Because the queries
 * are set after the subclass's choice, an override of setStoredQueryArray, such as
 * DbmsProcessor's, receives them.
 */
package corelogic.spi.adapter;

import fenlevex.data.DataSet;
import fenlevex.data.schema.Processor;
import fenlevex.data.schema.ResourceLocation;
import fenlevex.data.schema.ScriptContext;
import fenlevex.data.schema.StoredQuery;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;
import fenlevex.xml.XMLReferer;

import corelogic.spi.management.IOSchemaContext;
import corelogic.spi.process.compiler.CompileException;
import corelogic.spi.process.compiler.JavaCompiler;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * 클래스 명  : AbstractProcessorFactory
 * Description : BLD의 script 를 컴파일한 Processor(또는 어댑터의 기본 Processor)에
 *               &lt;sql&gt; 정보(StoredQuery)를 설정하여 반환한다.
 * </pre>
 */
public abstract class AbstractProcessorFactory implements ProcessorFactory
{
	private static final String LOG_ID = "<f:AbstractProcessorFactory> ";

	/**
	 * 어댑터의 Processor 를 반환한다.
	 * @param ctx BLD 정보
	 * @param process script 를 컴파일한 Processor. script 가 없으면 null
	 */
	protected abstract Processor getProcessor(IOSchemaContext ctx, Processor process) throws Exception;

	/**
	 * The subclass's getProcessor must not return null, because setStoredQueryArray is called on
	 * its result without a check.
	 */
	public Processor getProcessor(ResourceAdapter adapter, IOSchemaContext ctx) throws Exception
	{
		Processor process = null;

		if(ctx.getScriptContext() != null)
		{
			process = compile(adapter, ctx.getScriptContext());
		}

		process = getProcessor(ctx, process);
		process.setStoredQueryArray(getStoredQueryArray(ctx.getXMLReferer()));

		return process;
	}

	/**
	 * script 를 extend(없으면 어댑터의 processorClassName) 클래스의 하위 클래스로 컴파일하여 생성한다.
	 */
	private Processor compile(ResourceAdapter adapter, ScriptContext sctx) throws Exception
	{
		String baseClass = sctx.getExtendClass();
		// The script's extend attribute wins over the adapter's class, and surrounding spaces are
		// trimmed: " my.Base " becomes "my.Base".
		if(!StringUtil.hasText(baseClass)) baseClass = adapter.getProcessorClassName();
		baseClass = baseClass.trim();

		// Non-word characters become underscores, so "ord-list.v2" gives "Bld_ord_list_v2", a
		// valid identifier in the default package.
		String className = "Bld_" + sctx.getName().replaceAll("\\W", "_");
		// Each compile gets a new directory and, below, a new class loader, so recompiling a
		// changed BLD does not clash with the earlier class of the same name.
		File dir = Files.createTempDirectory("fenlevex-bld").toFile();
		File sourceFile = new File(dir, className + ".java");

		ResourceLocation location = new ResourceLocation();
		// The compile class path starts from the JVM's own and gains the jar path resolved for
		// DataSet, the base class and every import.
		StringBuffer classPath = new StringBuffer(System.getProperty("java.class.path"));
		StringBuffer src = new StringBuffer();

		// For example, "java.util.List,my.Util" adds one import line for each entry; empty entries
		// are skipped.
		String[] imports = StringUtil.split(sctx.getImportList(), ",", true);
		List<String> classNames = new ArrayList<String>();
		classNames.add(DataSet.class.getName());
		classNames.add(baseClass);

		src.append("import ").append(DataSet.class.getName()).append(";\n");
		for(String imp : imports)
		{
			if(imp.length() == 0) continue;

			src.append("import ").append(imp).append(";\n");
			classNames.add(imp);
		}

		for(String name : classNames)
		{
			String path = location.getImportJarPath(name);
			if(path != null) classPath.append(File.pathSeparator).append(path);
		}

		// The generated class holds the declaration text as members and an execute(DataSet input,
		// DataSet output) method whose body is the script, so scripts refer to input and output by
		// those names.
		src.append("\npublic class ").append(className).append(" extends ").append(baseClass).append("\n{\n");
		if(sctx.getDeclaration() != null) src.append(sctx.getDeclaration()).append("\n");
		src.append("\tpublic void execute(DataSet input, DataSet output) throws Exception\n\t{\n");
		src.append(sctx.getScript());
		src.append("\n\t}\n}\n");

		Files.write(sourceFile.toPath(), src.toString().getBytes("UTF-8"));

		JavaCompiler compiler = JavaCompiler.getInstance(sourceFile.getAbsolutePath(), classPath.toString(), dir.getAbsolutePath());
		if(!compiler.execute())
		{
			// The compiler's output and the BLD path go into the exception message.
			throw new CompileException(sctx.getName() + " script compile error. " + sctx.getBldFilePath() + "\n" + compiler.getResult());
		}
		Logger.debug.println(LOG_ID + "compile " + sctx.getName() + " : " + sourceFile.getAbsolutePath());

		// Parenting to this class's loader makes the base class and Processor resolve to the
		// framework's own classes, so the cast below succeeds.
		ClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, getClass().getClassLoader());
		return (Processor)loader.loadClass(className).getDeclaredConstructor().newInstance();
	}

	/**
	 * &lt;sql id max-rows&gt;&lt;query/&gt;&lt;mapping&gt;&lt;setProperty/&gt;&lt;getProperty/&gt;&lt;/mapping&gt;&lt;/sql&gt; 목록.
	 */
	private StoredQuery[] getStoredQueryArray(XMLReferer xmlDoc)
	{
		List<StoredQuery> list = new ArrayList<StoredQuery>();

		// mark and reset wrap the lookup so the referer returns to its earlier position for
		// whoever reads the document next.
		xmlDoc.mark();
		xmlDoc.lookup("/transaction/processor-info/sql");
		while(xmlDoc.next())
		{
			StoredQuery query = new StoredQuery();
			query.setName(xmlDoc.getString("id"));

			String maxRows = xmlDoc.getString("max-rows");
			// max-rows is optional; "100" gives 100. A non-numeric value throws
			// NumberFormatException out of getProcessor.
			if(StringUtil.hasText(maxRows)) query.setMaxRows(Integer.parseInt(maxRows.trim()));

			query.setSqlQuery(xmlDoc.find("query").getText());

			String inputNames = xmlDoc.find("mapping/setProperty").getText();
			// A blank setProperty leaves the StoredQuery's input names unset.
			if(StringUtil.hasText(inputNames)) query.setInputFieldNames(StringUtil.split(inputNames, ",", true));

			// The order of getProperty names must match the select columns, because fetchResultSet
			// maps names to columns by position.
			query.setOutputFieldNames(StringUtil.split(xmlDoc.find("mapping/getProperty").getText(), ",", true));
			list.add(query);
		}
		xmlDoc.reset();

		return list.toArray(new StoredQuery[list.size()]);
	}
}
