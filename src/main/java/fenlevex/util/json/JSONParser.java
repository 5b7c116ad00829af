package fenlevex.util.json;

import fenlevex.data.DataSet;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads JSON text into a DataSet, the reverse of DataSet.toJSON:
 * <ul>
 * <li>a member with one value is row 0 of its key,</li>
 * <li>an array of values gives one row per value,</li>
 * <li>an array of objects (a repeating block) gives one DataSet under the array's name whose keys
 * have one row per object,</li>
 * <li>an object gives a DataSet under its name.</li>
 * </ul>
 * Nested DataSets are found from the top with DataSet.setDeepSearch(true). Values are kept as
 * text (numbers as written, true/false); null stays null, an array inside a row is a List.
 * Malformed text gives an IllegalArgumentException.
 */
public class JSONParser
{
	private Reader reader;
	private int ch;

	public DataSet parse(Reader reader) throws IOException
	{
		Object value = read(reader);
		if (!(value instanceof JSONObject))
		{
			throw new IllegalArgumentException("<f:JSONParser> not a JSON object");
		}
		return toDataSet((JSONObject) value);
	}

	/**
	 * @return the JSON value of the whole text: JSONObject, JSONArray, String, Long, BigDecimal,
	 *         Boolean or null
	 */
	Object read(Reader reader) throws IOException
	{
		this.reader = reader;
		next();
		Object value = readValue();
		skipSpace();
		if (ch != -1)
		{
			throw error("text after the end");
		}
		return value;
	}

	private DataSet toDataSet(JSONObject obj)
	{
		DataSet ds = new DataSet();
		Iterator<String> keys = obj.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			Object value = obj.get(key);
			if (value instanceof JSONArray)
			{
				JSONArray array = (JSONArray) value;
				DataSet block = null;
				for (int i = 0; i < array.length(); i++)
				{
					Object item = array.get(i);
					if (item instanceof JSONObject)
					{
						if (block == null)
						{
							block = new DataSet();
							ds.add(key, block);
						}
						JSONObject row = (JSONObject) item;
						Iterator<String> names = row.keys();
						while (names.hasNext())
						{
							String name = names.next();
							block.put(name, toValue(row.get(name)), i);
						}
					}
					else
					{
						ds.add(key, toValue(item));
					}
				}
			}
			else
			{
				ds.put(key, toValue(value));
			}
		}
		return ds;
	}

	private Object toValue(Object value)
	{
		if (value == null)
		{
			return null;
		}
		if (value instanceof JSONObject)
		{
			return toDataSet((JSONObject) value);
		}
		if (value instanceof JSONArray)
		{
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++)
			{
				list.add(toValue(array.get(i)));
			}
			return list;
		}
		return value.toString();
	}

	private void next() throws IOException
	{
		ch = reader.read();
	}

	private void skipSpace() throws IOException
	{
		while (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r')
		{
			next();
		}
	}

	private void expect(char c) throws IOException
	{
		skipSpace();
		if (ch != c)
		{
			throw error("'" + c + "' expected");
		}
		next();
	}

	private Object readValue() throws IOException
	{
		skipSpace();
		switch (ch)
		{
			case '{':
				return readObject();
			case '[':
				return readArray();
			case '"':
				return readString();
			default:
				return readLiteral();
		}
	}

	private JSONObject readObject() throws IOException
	{
		JSONObject obj = new JSONObject();
		next();
		skipSpace();
		if (ch == '}')
		{
			next();
			return obj;
		}
		while (true)
		{
			skipSpace();
			if (ch != '"')
			{
				throw error("key expected");
			}
			String key = readString();
			expect(':');
			obj.put(key, readValue());
			skipSpace();
			if (ch == '}')
			{
				next();
				return obj;
			}
			expect(',');
		}
	}

	private JSONArray readArray() throws IOException
	{
		JSONArray array = new JSONArray();
		next();
		skipSpace();
		if (ch == ']')
		{
			next();
			return array;
		}
		while (true)
		{
			array.put(readValue());
			skipSpace();
			if (ch == ']')
			{
				next();
				return array;
			}
			expect(',');
		}
	}

	private String readString() throws IOException
	{
		StringBuilder buf = new StringBuilder();
		next();
		while (ch != '"')
		{
			if (ch == -1)
			{
				throw error("unterminated string");
			}
			if (ch == '\\')
			{
				next();
				switch (ch)
				{
					case 'n':
						buf.append('\n');
						break;
					case 'r':
						buf.append('\r');
						break;
					case 't':
						buf.append('\t');
						break;
					case 'b':
						buf.append('\b');
						break;
					case 'f':
						buf.append('\f');
						break;
					case 'u':
						char[] hex = new char[4];
						for (int i = 0; i < 4; i++)
						{
							next();
							hex[i] = (char) ch;
						}
						try
						{
							buf.append((char) Integer.parseInt(new String(hex), 16));
						}
						catch (NumberFormatException e)
						{
							throw error("bad \\u escape");
						}
						break;
					case '"':
					case '\\':
					case '/':
						buf.append((char) ch);
						break;
					default:
						throw error("bad escape");
				}
			}
			else
			{
				buf.append((char) ch);
			}
			next();
		}
		next();
		return buf.toString();
	}

	private Object readLiteral() throws IOException
	{
		StringBuilder buf = new StringBuilder();
		while (ch != -1 && ",:]} \t\r\n{[\"".indexOf(ch) < 0)
		{
			buf.append((char) ch);
			next();
		}
		String text = buf.toString();
		if ("true".equals(text) || "false".equals(text))
		{
			return Boolean.valueOf(text);
		}
		if ("null".equals(text))
		{
			return null;
		}
		try
		{
			if (text.matches("-?\\d+"))
			{
				try
				{
					return Long.valueOf(text);
				}
				catch (NumberFormatException e)
				{
					// too long for a long
				}
			}
			return new BigDecimal(text);
		}
		catch (NumberFormatException e)
		{
			throw error("bad value '" + text + "'");
		}
	}

	private IllegalArgumentException error(String msg)
	{
		return new IllegalArgumentException("<f:JSONParser> " + msg);
	}
}
