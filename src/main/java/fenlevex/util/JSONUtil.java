/*
 * Turns Java values into JSON text by walking them recursively in printJSON, which picks one
 * branch per value type in a fixed order and writes straight to a Writer. getJSONText runs that
 * walk into a StringWriter. quote supplies the escaped string form used for strings, map keys and
 * any unrecognised object.
 */
package fenlevex.util;

import fenlevex.data.DataSet;
import fenlevex.util.json.JSONString;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Writes values as JSON text: String, Number, Boolean, null, Map, Collection, arrays,
 * DataSet (DataSet.toJSON), JSONString, and HttpServletRequest as its parameters
 * (a single value as text, several as an array). Other objects are written as their toString text.
 */
public class JSONUtil
{
	/**
	 * No null text is passed, so nulls come out as the JSON literal null.
	 */
	public static String getJSONText(Object obj)
	{
		StringWriter writer = new StringWriter();
		try
		{
			printJSON(obj, writer, null);
		}
		catch (IOException e)
		{
			// a StringWriter does not throw
		}
		return writer.toString();
	}

	/**
	 * @return the key as a quoted JSON string, null for a null key
	 */
	public static String getKeyText(String key)
	{
		if (key == null)
		{
			return null;
		}
		return quote(key);
	}

	/**
	 * @param nullText the text written for null values, "null" when nullText is null
	 */
	public static void printJSON(Object obj, Writer writer, String nullText) throws IOException
	{
		// The null text is handed down to nested map, collection and array elements, but not into
		// a JSONString or DataSet, which write themselves.
		if (obj == null)
		{
			writer.write(nullText == null ? "null" : nullText);
		}
		else if (obj instanceof String)
		{
			writer.write(quote((String) obj));
		}
		else if (obj instanceof Number || obj instanceof Boolean)
		{
			writer.write(obj.toString());
		}
		else if (obj instanceof JSONString)
		{
			// Checked before Map and Collection, so JSONObject and JSONArray print through their
			// own toJSONString rather than as plain collections.
			writer.write(((JSONString) obj).toJSONString());
		}
		else if (obj instanceof DataSet)
		{
			((DataSet) obj).toJSON(writer);
		}
		else if (obj instanceof Map)
		{
			writer.write("{");
			Iterator<?> iter = ((Map<?, ?>) obj).entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
				// Keys go through String.valueOf, so a null key is written as the string "null"
				// and a numeric key as its digits.
				writer.write(quote(String.valueOf(entry.getKey())));
				writer.write(":");
				printJSON(entry.getValue(), writer, nullText);
				// A comma follows an entry only when another one remains, so an empty map gives {}
				// and no trailing comma appears.
				if (iter.hasNext())
				{
					writer.write(",");
				}
			}
			writer.write("}");
		}
		else if (obj instanceof Collection)
		{
			writer.write("[");
			Iterator<?> iter = ((Collection<?>) obj).iterator();
			while (iter.hasNext())
			{
				printJSON(iter.next(), writer, nullText);
				if (iter.hasNext())
				{
					writer.write(",");
				}
			}
			writer.write("]");
		}
		else if (obj.getClass().isArray())
		{
			writer.write("[");
			int length = Array.getLength(obj);
			for (int i = 0; i < length; i++)
			{
				if (i > 0)
				{
					writer.write(",");
				}
				printJSON(Array.get(obj, i), writer, nullText);
			}
			writer.write("]");
		}
		else if (obj instanceof HttpServletRequest)
		{
			Map<String, Object> params = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, String[]> entry : ((HttpServletRequest) obj).getParameterMap().entrySet())
			{
				String[] values = entry.getValue();
				// One value is stored as a String and several as the String[] itself, which the
				// array branch then prints; for a=x&b=1&b=2 the result is {"a":"x","b":["1","2"]}.
				params.put(entry.getKey(), values.length == 1 ? values[0] : values);
			}
			printJSON(params, writer, nullText);
		}
		else
		{
			writer.write(quote(obj.toString()));
		}
	}

	private static String quote(String text)
	{
		StringBuilder buf = new StringBuilder(text.length() + 2);
		buf.append('"');
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '"':
					buf.append("\\\"");
					break;
				case '\\':
					buf.append("\\\\");
					break;
				case '\n':
					buf.append("\\n");
					break;
				case '\r':
					buf.append("\\r");
					break;
				case '\t':
					buf.append("\\t");
					break;
				case '\b':
					buf.append("\\b");
					break;
				case '\f':
					buf.append("\\f");
					break;
				default:
					if (c < 0x20)
					{
						buf.append(String.format("\\u%04x", (int) c));
					}
					else
					{
						buf.append(c);
					}
			}
		}
		buf.append('"');
		return buf.toString();
	}
}
