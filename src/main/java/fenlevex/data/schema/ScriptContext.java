/*
 * Carries a BLD script's source text and what is needed to compile it: the script language, an
 * import list, a class to extend, extra declarations and the BLD file path. Apart from the name
 * given at construction, every value is set afterwards through plain setters.
 */
package fenlevex.data.schema;

/**
 * BLD의 script(자바 소스) 정보.
 */
public class ScriptContext
{
	private String name;
	private String bldFilePath;
	private String language;
	private String script;
	private String importList;
	private boolean modifyIOSchema;
	private String extendClass;
	private String declaration;

	public ScriptContext(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String getBldFilePath()
	{
		return bldFilePath;
	}

	public void setBldFilePath(String bldFilePath)
	{
		this.bldFilePath = bldFilePath;
	}

	public String getScript()
	{
		return script;
	}

	/**
	 * Language and script are set together, so replacing the script means passing the language
	 * again.
	 */
	public void setScript(String language, String script)
	{
		this.language = language;
		this.script = script;
	}

	public String getImportList()
	{
		return importList;
	}

	public void setImportList(String importList)
	{
		this.importList = importList;
	}

	public void setModifyIOSchema(boolean modifyIOSchema)
	{
		this.modifyIOSchema = modifyIOSchema;
	}

	public String getExtendClass()
	{
		return extendClass;
	}

	public void setExtendClass(String extendClass)
	{
		this.extendClass = extendClass;
	}

	public String getDeclaration()
	{
		return declaration;
	}

	public void setDeclaration(String declaration)
	{
		this.declaration = declaration;
	}
}
