/*
 * Keeps cached values in an insertion-ordered map guarded by the instance lock. createCache must
 * run before insert, call, size or reset, since the map is null until then. Expired entries are
 * removed only when call finds them.
 */
package fenlevex.pool.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory CacheManager. Entries expire cacheExpireTime ms after insert; when the cache is full
 * the oldest entry is dropped.
 */
class MemoryCacheManager implements CacheManager
{
	private String name;
	private int maxObjectsCount;
	private long cacheExpireTime;
	private Map<Object, CacheObject> cache;

	public synchronized void setInfo(String cacheName, int maxObjectsCount, long cacheExpireTime)
	{
		this.name = cacheName;
		this.maxObjectsCount = maxObjectsCount;
		this.cacheExpireTime = cacheExpireTime;
	}

	/**
	 * Creates the storage; the group is kept by CacheManagerFactory.
	 */
	public synchronized void createCache(String cacheCategoryName)
	{
		this.cache = new LinkedHashMap<Object, CacheObject>()
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, CacheObject> eldest)
			{
				// The limit is read at each put, so with maxObjectsCount 2 a third distinct insert
				// drops the first key inserted.
				return size() > maxObjectsCount;
			}
		};
	}

	public synchronized void insert(Object key, Object vo)
	{
		// Removing first moves a re-inserted key to the end of the order, so it counts as newest
		// and is evicted last.
		cache.remove(key);
		cache.put(key, new CacheObject(vo, cacheExpireTime));
	}

	public synchronized Object call(Object key)
	{
		CacheObject co = cache.get(key);
		if (co == null)
		{
			return null;
		}
		if (co.isExpired())
		{
			cache.remove(key);
			return null;
		}
		return co.getObject();
	}

	public synchronized int size()
	{
		return cache.size();
	}

	public synchronized void reset()
	{
		cache.clear();
	}

	public String getName()
	{
		return name;
	}
}
