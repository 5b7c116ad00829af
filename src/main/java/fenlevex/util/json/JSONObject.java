/*
 * Holds a JSON object in a LinkedHashMap so keys print in insertion order, filled either by put or
 * by parsing text with JSONParser.read. The typed getters go through get, which tells an absent
 * key from one mapped to null. Printing delegates to JSONUtil on the map.
 */
package fenlevex.util.json;

import fenlevex.util.JSONUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object: named values in insertion order. Values are String, Number, Boolean,
 * JSONObject, JSONArray or null. Errors are unchecked (IllegalArgumentException).
 */
public class JSONObject implements JSONString
{
	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public JSONObject()
	{
	}

	/**
	 * Parses the JSON text of an object.
	 */
	public JSONObject(String source)
	{
		Object value;
		try
		{
			// The reader's IOException is rethrown unchecked, so the constructor declares no
			// checked exception.
			value = new JSONParser().read(new StringReader(source));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		if (!(value instanceof JSONObject))
		{
			throw new IllegalArgumentException("<f:JSONObject> not a JSON object: " + source);
		}
		// The parsed object is only temporary; its entries are copied into this instance in order.
		map.putAll(((JSONObject) value).map);
	}

	public boolean has(String key)
	{
		return map.containsKey(key);
	}

	public int length()
	{
		return map.size();
	}

	public JSONObject put(String key, Object value)
	{
		// Putting an existing key replaces its value but keeps the key's original position.
		map.put(key, value);
		return this;
	}

	public Object remove(String key)
	{
		return map.remove(key);
	}

	public Iterator<String> keys()
	{
		return map.keySet().iterator();
	}

	/**
	 * @throws IllegalArgumentException when the key is absent
	 */
	public Object get(String key)
	{
		// Uses containsKey rather than a null check, so a key holding null returns null instead of
		// failing.
		if (!map.containsKey(key))
		{
			throw new IllegalArgumentException("<f:JSONObject> [" + key + "] not found");
		}
		return map.get(key);
	}

	/**
	 * @return the value as text, "" when the key is absent or null
	 */
	public String optString(String key)
	{
		Object value = map.get(key);
		return value == null ? "" : value.toString();
	}

	public long getLong(String key)
	{
		Object value = get(key);
		if (value instanceof Number)
		{
			// longValue truncates toward zero, e.g. a parsed 3.9 gives 3; text such as " 42" is
			// trimmed and parsed, and a null value fails as the text "null".
			return ((Number) value).longValue();
		}
		try
		{
			return Long.parseLong(String.valueOf(value).trim());
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("<f:JSONObject> [" + key + "] is not a number", e);
		}
	}

	public JSONObject getJSONObject(String key)
	{
		Object value = get(key);
		if (value instanceof JSONObject)
		{
			return (JSONObject) value;
		}
		throw new IllegalArgumentException("<f:JSONObject> [" + key + "] is not a JSONObject");
	}

	public JSONArray getJSONArray(String key)
	{
		Object value = get(key);
		if (value instanceof JSONArray)
		{
			return (JSONArray) value;
		}
		throw new IllegalArgumentException("<f:JSONObject> [" + key + "] is not a JSONArray");
	}

	public String toJSONString()
	{
		return JSONUtil.getJSONText(map);
	}

	public String toString()
	{
		return toJSONString();
	}
}
