/*
 * Describes one input or output block of a BLD: a name, a repeat count, its fields, and optional
 * id, properties, XPath expression, access level and mapping class. IOSchema finds blocks by
 * comparing getId and walks getFields to look up fields and build broker keys, so a block handed
 * to IOSchema needs a non-null fields array. Properties are parsed by the same
 * "key=value;key=value" reader that Field uses.
 */
package fenlevex.data.schema;

import java.util.Properties;

/**
 * BLD 입출력 블록 정보.
 */
public class Block implements SchemaElement
{
	private String name;
	private int iterationNum;
	private Field[] fields;
	private String id;
	private Properties properties;
	private String xpathExpression;
	private String accessLevel;
	private Class mappingClass;

	public Block(String name, int repeat, Field[] fields)
	{
		this.name = name;
		this.iterationNum = repeat;
		this.fields = fields;
	}

	/**
	 * @param repeat 반복 횟수. 없으면 1, 숫자가 아니면(예: *) 제한 없음(0).
	 */
	public Block(String name, String repeat, Field[] fields)
	{
		// Starting from 1 means a null or blank repeat keeps 1. Otherwise the trimmed text
		// decides: " 5 " gives 5 and "*" gives 0.
		this(name, 1, fields);

		if(repeat != null && repeat.trim().length() > 0)
		{
			try
			{
				iterationNum = Integer.parseInt(repeat.trim());
			}
			catch(NumberFormatException nfe)
			{
				iterationNum = 0;
			}
		}
	}

	public String getName()
	{
		return name;
	}

	public Field[] getFields()
	{
		return fields;
	}

	public int getIterationNum()
	{
		return iterationNum;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public Properties getProperties()
	{
		return properties;
	}

	public String getProperty(String propertyName)
	{
		if(properties == null) return null;

		return properties.getProperty(propertyName);
	}

	public void setPropertyStr(String propertyStr)
	{
		// A null or empty string leaves the current properties untouched, so getProperty keeps
		// returning null when none were set.
		if(propertyStr == null || propertyStr.length() == 0) return;

		properties = Field.toProperties(propertyStr);
	}

	public String getXpathExpression()
	{
		return xpathExpression;
	}

	public void setXpathExpression(String xpathExpression)
	{
		this.xpathExpression = xpathExpression;
	}

	public void setAccessLevel(String accessLevel)
	{
		this.accessLevel = accessLevel;
	}

	public void setMappingClass(Class mappingClass)
	{
		this.mappingClass = mappingClass;
	}
}
