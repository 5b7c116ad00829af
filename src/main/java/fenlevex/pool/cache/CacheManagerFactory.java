package fenlevex.pool.cache;

import fenlevex.data.schema.CacheInfo;
import fenlevex.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the per-BLD result caches and keeps them by name and by group, so that a BLD can reset
 * every cache of a group.
 */
public class CacheManagerFactory
{
	private static final CacheManagerFactory instance = new CacheManagerFactory();

	private Map<String, CacheManager> managerMap = new ConcurrentHashMap<String, CacheManager>();
	private Map<String, List<String>> groupMap = new ConcurrentHashMap<String, List<String>>();

	private CacheManagerFactory()
	{
	}

	public static CacheManagerFactory getInstance()
	{
		return instance;
	}

	/**
	 * Creates the cache, replacing one of the same name.
	 * @param info getExpireSecondTime() is taken as milliseconds (the caller fills it so)
	 */
	public synchronized CacheManager createCacheManager(String name, CacheInfo info)
	{
		CacheManager mgr = new MemoryCacheManager();
		mgr.setInfo(name, info.getMaxObjectCount(), info.getExpireSecondTime());
		mgr.createCache(info.getGroup());
		managerMap.put(name, mgr);
		String group = info.getGroup();
		if (group != null)
		{
			List<String> names = groupMap.get(group);
			if (names == null)
			{
				names = new ArrayList<String>();
				groupMap.put(group, names);
			}
			if (!names.contains(name))
			{
				names.add(name);
			}
		}
		Logger.debug.println("<f:CacheManagerFactory> create cache:" + name + " group:" + group);
		return mgr;
	}

	public CacheManager getCacheManager(String name)
	{
		return managerMap.get(name);
	}

	/**
	 * @return names of the caches in the group, or null if the group is unknown
	 */
	public synchronized String[] getCacheManagers(String group)
	{
		List<String> names = groupMap.get(group);
		if (names == null)
		{
			return null;
		}
		return names.toArray(new String[names.size()]);
	}
}
