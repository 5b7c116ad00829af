/*
 * Holds one BLD field's definition and builds two helpers in the constructor: a default-value
 * processor chosen by the shape of the default text, and a NumberFormatter for numeric type codes
 * that have a format. getType maps type names to the codes the constructor checks. setPropertyStr
 * parses the field's properties and turns the query part of its "bld url" into Parameter entries,
 * which are read back through getParameterSize and getParameter. IOSchema picks out fields with a
 * "bld url" property only when it is constructed, so properties must be set before the schema is
 * built.
 */
package fenlevex.data.schema;

import fenlevex.data.DataSet;
import fenlevex.data.schema.defaultVal.JavaDefaultValueProcess;
import fenlevex.data.schema.defaultVal.TextDefaultValueProcess;
import fenlevex.data.schema.format.Formatter;
import fenlevex.data.schema.format.NumberFormatter;
import fenlevex.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * BLD 블록의 필드 정보.
 */
public class Field implements SchemaElement
{
	/** 자바 메소드 호출 형식의 기본값 (Class#method(args) 또는 Class.method(args)) */
	private static final Pattern JAVA_DEFAULT_VALUE = Pattern.compile("[\\w.]+[#.]\\w+\\(.*\\)");
	/**
	 * Property key read here and, under the same literal, by IOSchema when it collects the fields
	 * that run a sub BLD.
	 */
	private static final String BLD_URL = "bld url";

	private String name;
	private String typeName;
	private int type;
	private int size;
	private String defaultValue;
	private String format;
	private int decimalPoint;
	private int toType;
	private String text;
	private String label;
	private String blockName;
	private boolean littleEndianType;
	private String refId;
	private String xpathExpression;
	private Properties properties;
	/**
	 * Filled only by setPropertyStr and never cleared, so a second call with a query string
	 * appends a second set of parameters.
	 */
	private List<Parameter> parameters = new ArrayList<Parameter>();
	private DefaultValue defaultValueProcess;
	private Formatter formatter;

	public Field(String name, String typeName, int type, int size, String def, String format, int decimal, int toType)
	{
		this(name, typeName, type, size, def, format, decimal, toType, null);
	}

	public Field(String name, String typeName, int type, int size, String def, String format, int decimal, int toType, String text)
	{
		this.name = name;
		this.typeName = typeName;
		this.type = type;
		this.size = size;
		this.defaultValue = def;
		this.format = format;
		this.decimalPoint = decimal;
		this.toType = toType;
		this.text = text;

		if(StringUtil.hasLength(def))
		{
			// Trimmed text such as "DateUtil.today()" or "Util#now(1)" goes to the Java processor.
			// "abc", or "a.b" without parentheses, goes to the text processor.
			if(JAVA_DEFAULT_VALUE.matcher(def.trim()).matches())
			{
				defaultValueProcess = new JavaDefaultValueProcess(this);
				defaultValueProcess.parse(def.trim());
			}
			else
			{
				defaultValueProcess = new TextDefaultValueProcess();
				// The text processor gets the untrimmed default, so leading or trailing spaces in
				// a literal default are kept.
				defaultValueProcess.parse(def);
			}
		}

		// Only codes 30, 40, 50 and 60 (int/integer, long, float and double in getType) get a
		// formatter. String, date, time and unknown types leave it null even when a format is
		// given.
		if(StringUtil.hasLength(format) && (type == 30 || type == 40 || type == 50 || type == 60))
		{
			formatter = new NumberFormatter(format);
		}
	}

	/**
	 * 타입명을 타입 코드로 변환한다. 타입명이 없으면 문자열, 모르는 타입이면 -1.
	 */
	public static int getType(String typeName)
	{
		// Null or empty names count as string. Matching ignores case, so "INT" gives 30, and an
		// unknown name such as "char" gives -1.
		if(!StringUtil.hasLength(typeName)) return 10;

		String type = typeName.toLowerCase();

		if("string".equals(type)) return 10;
		if("date".equals(type)) return 13;
		if("time".equals(type)) return 14;
		if("int".equals(type) || "integer".equals(type)) return 30;
		if("long".equals(type)) return 40;
		if("float".equals(type)) return 50;
		if("double".equals(type)) return 60;

		return -1;
	}

	public String getName()
	{
		return name;
	}

	public int getType()
	{
		return type;
	}

	public String getTypeName()
	{
		return typeName;
	}

	public int getSize()
	{
		return size;
	}

	public int getDecimalPoint()
	{
		return decimalPoint;
	}

	public String getFormat()
	{
		return format;
	}

	public Formatter getFormatter()
	{
		return formatter;
	}

	/**
	 * Returns the raw default text given to the constructor, not a value computed by the default
	 * processor.
	 */
	public Object getDefaultValue()
	{
		return defaultValue;
	}

	/**
	 * 기본값 처리기로 ds의 seq 번째 행의 기본값을 구한다. 기본값이 없으면 null.
	 */
	public Object getDefaultValue(DataSet ds, int seq)
	{
		if(defaultValueProcess == null) return null;

		return defaultValueProcess.getValue(ds, seq);
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public void setBlockName(String blockName)
	{
		this.blockName = blockName;
	}

	public void setLittleEndianType(boolean littleEndianType)
	{
		this.littleEndianType = littleEndianType;
	}

	public void setRefId(String refId)
	{
		this.refId = refId;
	}

	public String getXpathExpression()
	{
		return xpathExpression;
	}

	public void setXpathExpression(String xpathExpression)
	{
		this.xpathExpression = xpathExpression;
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

	/**
	 * "key=value;key=value" 형식의 속성을 설정한다.
	 * "bld url" 값의 "?name=:field&amp;name=value" 부분은 하위 BLD 파라미터가 된다.
	 */
	public void setPropertyStr(String propertyStr)
	{
		// For example, "bld url=sub/list?code=:CODE&lang=ko" stores "sub/list" as the URL and adds
		// Parameter("code", null, "CODE") and Parameter("lang", "ko", null).
		properties = toProperties(propertyStr);

		String bldUrl = properties.getProperty(BLD_URL);
		if(bldUrl == null) return;

		int p = bldUrl.indexOf('?');
		// Without a '?' the URL is kept whole and no parameters are added.
		if(p < 0) return;

		properties.setProperty(BLD_URL, bldUrl.substring(0, p));

		String[] params = StringUtil.split(bldUrl.substring(p + 1), "&");
		for(String param : params)
		{
			String[] keyVal = StringUtil.split(param, "=", true);
			// Pairs without a value part, such as "flag", are skipped.
			if(keyVal.length < 2) continue;

			if(keyVal[1].indexOf(':') == 0)
			{
				parameters.add(new Parameter(keyVal[0], null, keyVal[1].substring(1)));
			}
			else
			{
				parameters.add(new Parameter(keyVal[0], keyVal[1], null));
			}
		}
	}

	public int getParameterSize()
	{
		return parameters.size();
	}

	public Parameter getParameter(int i)
	{
		return parameters.get(i);
	}

	// "key=value;key=value" (키에 공백 허용)
	static Properties toProperties(String propertyStr)
	{
		Properties props = new Properties();
		String[] items = StringUtil.split(propertyStr, ";");

		for(String item : items)
		{
			int p = item.indexOf('=');
			// p <= 0 skips items with no '=' or with an empty key such as "=x". Only the first '='
			// splits, so "a=b=c" maps a to "b=c". Both sides are trimmed, so "bld url = x" yields
			// the key "bld url".
			if(p <= 0) continue;

			props.setProperty(item.substring(0, p).trim(), item.substring(p + 1).trim());
		}
		return props;
	}

	/**
	 * 하위 BLD의 입력 파라미터. 값이 없으면 출력 필드(fieldName)의 값을 사용한다.
	 */
	public static class Parameter
	{
		private String name;
		private Object val;
		private String fieldName;

		public Parameter(String name, Object val, String fieldName)
		{
			this.name = name;
			this.val = val;
			this.fieldName = fieldName;
		}

		public String getName()
		{
			return name;
		}

		public Object getVal()
		{
			return val;
		}

		public String getFieldName()
		{
			return fieldName;
		}
	}
}
