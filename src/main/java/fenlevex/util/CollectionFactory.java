package fenlevex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the Map and List the framework uses everywhere.<br>
 * Maps keep the insertion order, accept null keys and values and are synchronized,
 * because most of them (attributes, beans, events) are shared between threads.
 */
public class CollectionFactory
{
	public static <K, V> Map<K, V> getDefaultMap()
	{
		return Collections.synchronizedMap(new LinkedHashMap<K, V>());
	}

	public static <E> List<E> getDefaultList()
	{
		return new ArrayList<E>();
	}
}
