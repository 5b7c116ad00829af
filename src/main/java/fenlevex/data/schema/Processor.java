package fenlevex.data.schema;

import fenlevex.data.DataSet;
import fenlevex.pool.cache.CacheManager;

import java.util.Properties;

/**
 * BLD 처리기. 어댑터마다 executeAll(기본 처리)을 구현하며,
 * BLD의 script 는 execute 를 재정의한 하위 클래스로 컴파일된다.
 */
public abstract class Processor
{
	private Properties properties = new Properties();
	private CacheManager cacheManager;
	private String resetCacheTrName;
	private StoredQuery[] storedQueryArray = new StoredQuery[0];

	protected abstract void executeAll(DataSet input, DataSet output) throws Exception;

	/**
	 * BLD를 처리한다. BLD의 script 는 이 메소드를 재정의하며, executeAll(input, output) 이 기본 처리이다.
	 */
	public void execute(DataSet input, DataSet output) throws Exception
	{
		executeAll(input, output);
	}

	public String getProperty(String key)
	{
		return properties.getProperty(key);
	}

	public void setProperty(String key, String value)
	{
		if(value == null) return;

		properties.setProperty(key, value);
	}

	public CacheManager getCacheManager()
	{
		return cacheManager;
	}

	public void setCacheManager(CacheManager cacheManager)
	{
		this.cacheManager = cacheManager;
	}

	public String getResetCacheTrName()
	{
		return resetCacheTrName;
	}

	public void setResetCacheTrName(String resetCacheTrName)
	{
		this.resetCacheTrName = resetCacheTrName;
	}

	public StoredQuery[] getStoredQueryArray()
	{
		return storedQueryArray;
	}

	public void setStoredQueryArray(StoredQuery[] storedQueryArray)
	{
		this.storedQueryArray = storedQueryArray;
	}

	/**
	 * 같은 클래스의 새 처리기에 이 처리기의 설정(속성, 캐쉬, 쿼리)을 넘겨준다.
	 */
	void copyTo(Processor process)
	{
		process.properties = properties;
		process.cacheManager = cacheManager;
		process.resetCacheTrName = resetCacheTrName;
		process.storedQueryArray = storedQueryArray;
	}
}
