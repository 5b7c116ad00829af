package fenlevex;

import java.io.Serializable;

/**
 * One configuration node; values are read by attribute name. Typed getters parse getString and
 * fall back to the default when the attribute is absent or empty.
 */
public abstract class Config implements Serializable
{
	private static final long serialVersionUID = 2316204839514380967L;

	public abstract String getText();

	public abstract String getString(String key);

	public String getString(String key, String defaultValue)
	{
		String value = getString(key);
		if (value == null || value.length() == 0)
		{
			return defaultValue;
		}
		return value;
	}

	public int getInt(String key, int defaultValue)
	{
		String value = getString(key, null);
		if (value == null)
		{
			return defaultValue;
		}
		return Integer.parseInt(value.trim());
	}

	public long getLong(String key, long defaultValue)
	{
		String value = getString(key, null);
		if (value == null)
		{
			return defaultValue;
		}
		return Long.parseLong(value.trim());
	}

	public boolean getBoolean(String key)
	{
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defaultValue)
	{
		String value = getString(key, null);
		if (value == null)
		{
			return defaultValue;
		}
		return "true".equalsIgnoreCase(value.trim());
	}
}
