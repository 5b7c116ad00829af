/*
 * ConnectionSpec backed by one Properties object, which is built empty, taken from the caller
 * together with a transaction flag, or parsed from text such as a=1&b=2; every lookup and
 * setProperty call goes straight to that object.
 */
package fenlevex.data.cci;

import fenlevex.util.StringUtil;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

public class SimpleConnectionSpec implements ConnectionSpec
{
	private Properties props ;
	
	private boolean isTransactionSupport = false ;
	
	public SimpleConnectionSpec()
	{
		this(new Properties(), false);
	}
	
	public SimpleConnectionSpec(String propertyText)
	{	
		this(new Properties(), false) ;
		String[] properties = StringUtil.split(propertyText, "&") ;
		for (String property : properties)
		{
			// Each pair is split on '=' and both sides are trimmed, so " host = x " stores key
			// host with value x.
			String[] keyVal = StringUtil.split(property, "=");	
			props.put(keyVal[0].trim(), keyVal[1].trim()) ;
		}
	}
	public SimpleConnectionSpec(Properties props, boolean isTransactionSupport)
	{
		// The caller's Properties object is kept, not copied, so later changes the caller makes
		// show through here.
		this.props = props ;
		this.isTransactionSupport = isTransactionSupport ;
	}
	
	public Enumeration keys()
	{
		return props.keys() ;
	}
	
	public String getProperty(String key)
	{
		return props.getProperty(key);
	}
	
	public void setProperty(String key, String val)
	{
		 props.setProperty(key, val);
	}
	
	public Set<Object> keySet() 
	{
		return props.keySet();
	}

	public boolean isTransactionSupport()
	{
		return isTransactionSupport ;
	}

}
