package fenlevex.pool.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import fenlevex.data.schema.CacheInfo;

import org.junit.jupiter.api.Test;

class CacheManagerFactoryTest
{
	@Test
	void entryExpiresAfterTheTimeInMilliseconds() throws Exception
	{
		CacheInfo info = new CacheInfo();
		// A 300 ms expiry with 10 entries allowed at most.
		info.setExpireSecondTime(300);		// holds ms: BusinessLogicContext passes seconds * 1000
		info.setMaxObjectCount(10);
		CacheManager mgr = CacheManagerFactory.getInstance().createCacheManager("test/expire", info);

		mgr.insert("key", "value");
		assertEquals("value", mgr.call("key"));
		// Sleeping 400 ms exceeds the 300 ms expiry, so the entry must be gone.
		Thread.sleep(400);
		assertNull(mgr.call("key"));
	}

	@Test
	void groupNamesTheCachesToReset()
	{
		CacheInfo info = new CacheInfo();
		// 60000 ms is long enough that the entry cannot expire during the test.
		info.setExpireSecondTime(60000);
		info.setMaxObjectCount(10);
		info.setGroup("test/group");
		CacheManagerFactory factory = CacheManagerFactory.getInstance();
		factory.createCacheManager("test/member", info).insert("key", "value");

		// An unknown group gives null, not an empty array.
		assertNull(factory.getCacheManagers("test/unknown"));
		assertArrayEquals(new String[] { "test/member" }, factory.getCacheManagers("test/group"));
		// Resetting through the member's name must empty that cache.
		factory.getCacheManager("test/member").reset();
		assertNull(factory.getCacheManager("test/member").call("key"));
	}
}
