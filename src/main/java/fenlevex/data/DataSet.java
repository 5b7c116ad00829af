package fenlevex.data;

import fenlevex.data.schema.Block;
import fenlevex.data.schema.DataSetPrintFilter;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;
import fenlevex.util.JSONUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Multi-valued keyed data: every key holds a vector of values (rows), keys keep
 * their insertion order.<br>
 * The convenience methods go through getValue, getCount, getText(key, seq),
 * put(key, val, seq) and add(key, val), which XmlDataSet overrides.<br>
 * In fixNull mode (the default) a missing value of a field of the attached
 * IOSchema is read as the field's default value.
 */
public class DataSet implements Serializable, Cloneable
{
	private static final long serialVersionUID = 5484915382147361390L;

	private Map<Object, Vector<Object>> data = new LinkedHashMap<Object, Vector<Object>>();
	private Properties properties;
	private transient IOSchema ioSchema;
	/** 0 = input, 1 = output */
	private int ioSchemaType;
	private transient DataSet referenceDataSet;
	private transient Map<Object, Map<String, List<Integer>>> keyIndex;
	private boolean fixNull = true;
	private boolean deepSearch = false;

	/**
	 * Appends the value as a new row of the key.
	 */
	public Object add(Object key, Object val)
	{
		Vector<Object> rows = data.get(key);
		if (rows == null)
		{
			rows = new Vector<Object>();
			data.put(key, rows);
		}
		rows.add(val);
		removeKeyIndex(key);
		return val;
	}

	public void add(Object key)
	{
		add(key, null);
	}

	public Object put(Object key, Object val)
	{
		return put(key, val, 0);
	}

	/**
	 * Sets the row seq of the key; missing rows before it are filled with null.
	 *
	 * @return the previous value of the row
	 */
	public Object put(Object key, Object val, int seq)
	{
		Vector<Object> rows = data.get(key);
		if (rows == null)
		{
			rows = new Vector<Object>();
			data.put(key, rows);
		}
		if (rows.size() <= seq)
		{
			rows.setSize(seq + 1);
		}
		removeKeyIndex(key);
		return rows.set(seq, val);
	}

	public Object remove(Object key)
	{
		removeKeyIndex(key);
		return data.remove(key);
	}

	public Object remove(Object key, int seq)
	{
		Vector<Object> rows = data.get(key);
		if (rows == null)
		{
			return null;
		}
		Object val = rows.remove(seq);
		if (rows.isEmpty())
		{
			data.remove(key);
		}
		removeKeyIndex(key);
		return val;
	}

	private void removeKeyIndex(Object key)
	{
		if (keyIndex != null)
		{
			keyIndex.remove(key);
		}
	}

	/**
	 * Rows of the key. With deep search a key missing here is looked up in
	 * the DataSet values, at any depth.
	 */
	private Vector<Object> getRows(Object key, boolean deep)
	{
		Vector<Object> rows = data.get(key);
		if (rows != null || !deep)
		{
			return rows;
		}
		for (Vector<Object> values : data.values())
		{
			for (Object val : values)
			{
				if (val instanceof DataSet)
				{
					rows = ((DataSet) val).getRows(key, true);
					if (rows != null)
					{
						return rows;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Raw value of the row seq: null if the key is absent,
	 * ArrayIndexOutOfBoundsException if the key has no such row.
	 */
	public Object getValue(Object key, int seq)
	{
		Vector<Object> rows = getRows(key, deepSearch);
		if (rows == null)
		{
			return null;
		}
		return rows.get(seq);
	}

	public Object get(Object key)
	{
		return get(key, 0);
	}

	public Object get(Object key, int seq)
	{
		Object val = getValue(key, seq);
		if (val == null && fixNull)
		{
			Field field = getField(key);
			if (field != null)
			{
				val = field.getDefaultValue(this, seq);
			}
		}
		return val;
	}

	private Field getField(Object key)
	{
		if (ioSchema == null)
		{
			return null;
		}
		if (ioSchemaType == 0)
		{
			return ioSchema.getInputField(key.toString());
		}
		return ioSchema.getOutputField(key.toString());
	}

	public String getText(Object key)
	{
		return getText(key, 0);
	}

	/**
	 * @return the value as text, or getNullStr() when there is no value or no such row
	 */
	public String getText(Object key, int seq)
	{
		Object val;
		try
		{
			val = get(key, seq);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			val = null;
		}
		if (val == null)
		{
			return getNullStr();
		}
		return val.toString();
	}

	/**
	 * @return the text given for a missing value
	 */
	public String getNullStr()
	{
		return null;
	}

	private BigDecimal getNumber(String key, int seq)
	{
		String text = getText(key, seq);
		if (text == null)
		{
			return null;
		}
		try
		{
			return new BigDecimal(text.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public int getInt(String key, int seq)
	{
		return getInt(key, seq, 0);
	}

	public int getInt(String key, int seq, int defaultValue)
	{
		BigDecimal num = getNumber(key, seq);
		return num == null ? defaultValue : num.intValue();
	}

	public long getLong(Object key)
	{
		return getLong(key.toString(), 0, 0L);
	}

	public long getLong(String key, int seq, long defaultValue)
	{
		BigDecimal num = getNumber(key, seq);
		return num == null ? defaultValue : num.longValue();
	}

	public float getFloat(String key, int seq, float defaultValue)
	{
		BigDecimal num = getNumber(key, seq);
		return num == null ? defaultValue : num.floatValue();
	}

	public double getDouble(String key, int seq, double defaultValue)
	{
		BigDecimal num = getNumber(key, seq);
		return num == null ? defaultValue : num.doubleValue();
	}

	public int getCount(Object key)
	{
		Vector<Object> rows = getRows(key, deepSearch);
		return rows == null ? 0 : rows.size();
	}

	/**
	 * @return the row count of the key that has the most rows
	 */
	public int getMaxDataSize()
	{
		int max = 0;
		for (Vector<Object> rows : data.values())
		{
			max = Math.max(max, rows.size());
		}
		return max;
	}

	public boolean containsKey(Object key)
	{
		return data.containsKey(key);
	}

	public boolean containsValue(Object value)
	{
		for (Vector<Object> rows : data.values())
		{
			if (rows.contains(value))
			{
				return true;
			}
		}
		return false;
	}

	public Set<Object> keySet()
	{
		return data.keySet();
	}

	public boolean isEmpty()
	{
		return data.isEmpty();
	}

	public int size()
	{
		return data.size();
	}

	public String getProperty(String key)
	{
		return properties == null ? null : properties.getProperty(key);
	}

	public void setProperty(String key, String val)
	{
		if (properties == null)
		{
			properties = new Properties();
		}
		properties.setProperty(key, val);
	}

	public Properties getProperties()
	{
		return properties;
	}

	public void setProperties(Properties props)
	{
		properties = props;
	}

	public void fixNull()
	{
		fixNull = true;
	}

	public void unfixNull()
	{
		fixNull = false;
	}

	public boolean isFixNull()
	{
		return fixNull;
	}

	public void setDeepSearch(boolean deepSearch)
	{
		this.deepSearch = deepSearch;
	}

	/**
	 * @param type 0 = input, 1 = output
	 */
	public void setIOSchema(IOSchema schema, int type)
	{
		ioSchema = schema;
		ioSchemaType = type;
	}

	public IOSchema getIOSchema()
	{
		return ioSchema;
	}

	public void removeIOSchema()
	{
		ioSchema = null;
	}

	public DataSet getReferenceDataSet()
	{
		return referenceDataSet;
	}

	public void setReferenceDataSet(DataSet ds)
	{
		referenceDataSet = ds;
	}

	/**
	 * Copies the rows and properties of the source into this DataSet.
	 */
	public void copy(DataSet src)
	{
		for (Map.Entry<Object, Vector<Object>> e : src.data.entrySet())
		{
			data.put(e.getKey(), new Vector<Object>(e.getValue()));
		}
		if (src.properties != null)
		{
			if (properties == null)
			{
				properties = new Properties();
			}
			properties.putAll(src.properties);
		}
		keyIndex = null;
	}

	/**
	 * Indexes the rows of the key by their text, for findValueIndex.
	 */
	public void makeKeyIndex(String key)
	{
		Map<String, List<Integer>> index = new HashMap<String, List<Integer>>();
		int count = getCount(key);
		for (int i = 0; i < count; i++)
		{
			index.computeIfAbsent(getText(key, i), k -> new ArrayList<Integer>()).add(i);
		}
		if (keyIndex == null)
		{
			keyIndex = new HashMap<Object, Map<String, List<Integer>>>();
		}
		keyIndex.put(key, index);
	}

	/**
	 * @return the first row of the key whose text equals the value, -1 if none
	 */
	public int findValueIndex(String key, String value)
	{
		int[] rows = findValueIndexArray(key, value);
		return rows.length > 0 ? rows[0] : -1;
	}

	/**
	 * @return the rows of the key whose text equals the value
	 */
	public int[] findValueIndexArray(String key, String value)
	{
		List<Integer> rows = new ArrayList<Integer>();
		Map<String, List<Integer>> index = keyIndex == null ? null : keyIndex.get(key);
		if (index != null)
		{
			if (index.get(value) != null)
			{
				rows = index.get(value);
			}
		}
		else
		{
			int count = getCount(key);
			for (int i = 0; i < count; i++)
			{
				if (Objects.equals(getText(key, i), value))
				{
					rows.add(i);
				}
			}
		}
		int[] result = new int[rows.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = rows.get(i);
		}
		return result;
	}

	public Map toMap(int seq)
	{
		return new DataSetOneRowMap(this, seq);
	}

	public List toList()
	{
		return new DataSetList(this);
	}

	public void toJSON(Writer writer) throws IOException
	{
		toJSON(writer, null);
	}

	/**
	 * Prints the DataSet as a JSON object. With an attached IOSchema it follows
	 * the blocks of the schema side (input or output): the fields of a single
	 * row block are members of the object, a repeating block is a member named
	 * after the block holding an array of row objects. Fields the filter does
	 * not pass are left out. Without a schema every key is a member: its value
	 * when it has one row, otherwise the array of its values.
	 */
	public void toJSON(Writer writer, DataSetPrintFilter filter) throws IOException
	{
		Block[] blocks = null;
		if (ioSchema != null)
		{
			blocks = ioSchemaType == 0 ? ioSchema.getInputBlocks() : ioSchema.getOutputBlocks();
		}
		writer.write("{");
		boolean isFirst = true;
		if (blocks == null || blocks.length == 0)
		{
			for (Object key : keySet())
			{
				isFirst = writeKey(writer, key.toString(), isFirst);
				int count = getCount(key);
				if (count == 1)
				{
					writer.write(JSONUtil.getJSONText(get(key)));
					continue;
				}
				writer.write("[");
				for (int i = 0; i < count; i++)
				{
					if (i > 0)
					{
						writer.write(",");
					}
					writer.write(JSONUtil.getJSONText(get(key, i)));
				}
				writer.write("]");
			}
		}
		else
		{
			for (Block block : blocks)
			{
				List<String> names = new ArrayList<String>();
				int rowCount = 0;
				for (Field f : block.getFields())
				{
					if (filter == null || filter.pass(ioSchema.getName(), this, f))
					{
						names.add(f.getName());
						rowCount = Math.max(rowCount, getCount(f.getName()));
					}
				}
				if (block.getIterationNum() == 1)
				{
					for (String name : names)
					{
						isFirst = writeKey(writer, name, isFirst);
						writer.write(JSONUtil.getJSONText(getRowValue(name, 0)));
					}
					continue;
				}
				isFirst = writeKey(writer, block.getName(), isFirst);
				writer.write("[");
				for (int i = 0; i < rowCount; i++)
				{
					writer.write(i > 0 ? ",{" : "{");
					boolean isFirstField = true;
					for (String name : names)
					{
						isFirstField = writeKey(writer, name, isFirstField);
						writer.write(JSONUtil.getJSONText(getRowValue(name, i)));
					}
					writer.write("}");
				}
				writer.write("]");
			}
		}
		writer.write("}");
	}

	private boolean writeKey(Writer writer, String key, boolean isFirst) throws IOException
	{
		if (!isFirst)
		{
			writer.write(",");
		}
		writer.write(JSONUtil.getKeyText(key));
		writer.write(":");
		return false;
	}

	/**
	 * Value of the row, null when the key has fewer rows (a key with no rows
	 * still gives its default value).
	 */
	private Object getRowValue(String key, int seq)
	{
		int count = getCount(key);
		if (count > 0 && count <= seq)
		{
			return null;
		}
		return get(key, seq);
	}

	public Object clone()
	{
		try
		{
			DataSet ds = (DataSet) super.clone();
			ds.data = new LinkedHashMap<Object, Vector<Object>>();
			for (Map.Entry<Object, Vector<Object>> e : data.entrySet())
			{
				ds.data.put(e.getKey(), new Vector<Object>(e.getValue()));
			}
			if (properties != null)
			{
				ds.properties = (Properties) properties.clone();
			}
			ds.keyIndex = null;
			return ds;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e);
		}
	}

	public String toString()
	{
		return data.toString();
	}
}
