/*
 * Holds the settings of one named connection pool as plain mutable fields with getters and
 * setters, with no checks or defaults except that props starts as an empty Properties.
 * getPoolingKey turns the current url and props into a key through ConnectionPool.getPoolingKey,
 * so the key follows whatever those two fields hold when it is called.
 */
package fenlevex.db.jdbc;

import java.util.Properties;

/**
 * /connectionPool/&lt;name&gt; 설정 (CacheDriver.getPoolConfig 에서 채운다)
 */
public class PoolConfig
{
	private String url;
	private String poolName;
	private String driverName;
	private int initSize;
	private int maxSize;
	private int increment;
	private int timeout;
	private long refreshMin;
	private String transaction;
	private String testTableName;
	/**
	 * getProps hands out this same instance, so entries a caller adds to it go into this config
	 * and change its pooling key; setProps swaps in a new object.
	 */
	private Properties props = new Properties();

	public PoolConfig()
	{
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getPoolName()
	{
		return poolName;
	}

	public void setPoolName(String poolName)
	{
		this.poolName = poolName;
	}

	public String getDriverName()
	{
		return driverName;
	}

	public void setDriverName(String driverName)
	{
		this.driverName = driverName;
	}

	public int getInitSize()
	{
		return initSize;
	}

	public void setInitSize(int initSize)
	{
		this.initSize = initSize;
	}

	public int getMaxSize()
	{
		return maxSize;
	}

	public void setMaxSize(int maxSize)
	{
		this.maxSize = maxSize;
	}

	public int getIncrement()
	{
		return increment;
	}

	public void setIncrement(int increment)
	{
		this.increment = increment;
	}

	/**
	 * @return 커넥션 대기 시간(ms)
	 */
	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	/**
	 * @return 커넥션 점검 주기(ms). 1 미만이면 점검하지 않는다.
	 */
	public long getRefreshMin()
	{
		return refreshMin;
	}

	public void setRefreshMin(long refreshMin)
	{
		this.refreshMin = refreshMin;
	}

	public String getTransaction()
	{
		return transaction;
	}

	public void setTransaction(String transaction)
	{
		this.transaction = transaction;
	}

	public String getTestTableName()
	{
		return testTableName;
	}

	public void setTestTableName(String testTableName)
	{
		this.testTableName = testTableName;
	}

	public Properties getProps()
	{
		return props;
	}

	public void setProps(Properties props)
	{
		this.props = props;
	}

	/**
	 * @return ConnectionPool 이 커넥션에 붙이는 키와 같은 값(url + props)
	 */
	public String getPoolingKey()
	{
		// The key is computed on every call and not cached, so set url and props before reading
		// it, or the key will not match.
		return ConnectionPool.getPoolingKey(url, props);
	}
}
