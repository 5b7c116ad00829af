/*
 * Ordered list of JSON values that appends with put, reads by position and prints itself through
 * JSONUtil on its backing list.
 */
package fenlevex.util.json;

import fenlevex.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array. Errors are unchecked.
 */
public class JSONArray implements JSONString
{
	private final List<Object> list = new ArrayList<Object>();

	public JSONArray put(Object value)
	{
		list.add(value);
		return this;
	}

	public int length()
	{
		return list.size();
	}

	public Object get(int index)
	{
		return list.get(index);
	}

	/**
	 * An index outside 0..length()-1 fails in List.get before the type check.
	 */
	public JSONObject getJSONObject(int index)
	{
		Object value = get(index);
		if (value instanceof JSONObject)
		{
			return (JSONObject) value;
		}
		throw new IllegalArgumentException("<f:JSONArray> [" + index + "] is not a JSONObject");
	}

	public String toJSONString()
	{
		return JSONUtil.getJSONText(list);
	}

	public String toString()
	{
		return toJSONString();
	}
}
