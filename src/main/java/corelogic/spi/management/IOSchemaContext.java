/*
 * Carries one BLD's loading state to ProcessorFactory: the XML referer, name and path are fixed at
 * construction, and the schema, script, modification time and load time are set afterwards. A null
 * scriptContext means the BLD has no script, and AbstractProcessorFactory then skips compilation.
 */
package corelogic.spi.management;

import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.ScriptContext;
import fenlevex.xml.XMLReferer;

/**
 * 처리기 생성(ProcessorFactory)에 넘겨주는 BLD 로딩 정보.
 */
public class IOSchemaContext
{
	private String name;
	private XMLReferer xmlDoc;
	private String absFilePath;
	private IOSchema ioSchema;
	private ScriptContext scriptContext;
	private long modifyTime;
	private long loadTime;

	public IOSchemaContext(String name, XMLReferer xmlDoc, String absFilePath)
	{
		this.name = name;
		this.xmlDoc = xmlDoc;
		this.absFilePath = absFilePath;
	}

	public XMLReferer getXMLReferer()
	{
		return xmlDoc;
	}

	public void setIOSchema(IOSchema ioSchema)
	{
		this.ioSchema = ioSchema;
	}

	public ScriptContext getScriptContext()
	{
		return scriptContext;
	}

	public void setScriptContext(ScriptContext scriptContext)
	{
		this.scriptContext = scriptContext;
	}

	public void setModifyTime(long modifyTime)
	{
		this.modifyTime = modifyTime;
	}

	public void setLoadTime(long loadTime)
	{
		this.loadTime = loadTime;
	}
}
