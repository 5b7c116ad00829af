/*
 * Plain holder of cache settings: a maximum object count, an expiry time in seconds and a group
 * name; the fields stay 0 or null until set, and nothing checks their ranges.
 */
package fenlevex.data.schema;

public class CacheInfo
{
	private int maxObjectCount ;
	private long expireSecondTime ;
	private String group ;
	
	
	public long getExpireSecondTime()
	{
		return expireSecondTime;
	}
	
	public int getMaxObjectCount()
	{
		return maxObjectCount;
	}
	
	public void setExpireSecondTime(long seconds)
	{
		this.expireSecondTime = seconds ;
	}
	
	public void setMaxObjectCount(int maxCount)
	{
		this.maxObjectCount = maxCount ;
	}

	public String getGroup()
	{
		return group;
	}

	public void setGroup(String group)
	{
		this.group = group;
	}


}
