/*
 * Reads one configuration element, found under prefix in a Configuration. getString exposes the
 * element's attributes and getText exposes its first child's value. Both getters reload the
 * element whenever the configuration's load time changes, expand ${name} placeholders from
 * application attributes, and cache expanded values in keyValues until the next reload.
 */
package fenlevex.xml;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.util.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlConfig extends Config
{
	private static final long serialVersionUID = -2284537262714447529L;
	
	private String prefix;
	private Configuration config;
	private Element element;
	private NamedNodeMap nodeMap;
	private Map<String,String> keyValues=new ConcurrentHashMap<>();
	private long configLoadTime;

	public XmlConfig(Configuration config,String prefix)
	{
		this.config=config;
		this.prefix=prefix;
		init();
	}
	
	/**
	 * Clears the cache and records the load time so that later getters can detect a reload.
	 */
	public synchronized void init()
	{
		element=(Element)config.getConfigObject(prefix);
		if(element!=null)
			nodeMap=element.getAttributes();
		keyValues.clear();
		configLoadTime=config.getConfigLoadTime();
	}

	@Override
	public String getText()
	{
		// Also retries init while the element is missing, so an element that appears later is
		// picked up.
		if(this.configLoadTime!=this.config.getConfigLoadTime()||element==null)init();
		if(this.element==null) return null;
		String value=this.keyValues.get("text()");
		if(value==null)
		{
			value=element.getFirstChild()==null?null:element.getFirstChild().getNodeValue();
			if(value!=null)
			{
				// replace ${name} placeholders with application attributes
				int s=value.indexOf("${");
				// Each pass replaces every occurrence of one placeholder and rescans from the
				// start, so placeholders inside substituted text are expanded too; for example,
				// "${home}/logs" with home set to /opt becomes /opt/logs. A ${ without a closing
				// brace makes substring throw.
				while(s>=0)
				{
					int p=value.indexOf('}',s);
					String propertyName=value.substring(s+2,p);
					value=StringUtil.replaceStr(value,"${"+propertyName+"}",CoreApplication.getInstance().getAttributeText(propertyName));
					s=value.indexOf("${");
				}
				this.keyValues.put("text()",value);
			}
		}
		return value;
	}
	@Override
	public String getString(String key)
	{
		if(this.configLoadTime!=this.config.getConfigLoadTime()||element==null)init();
		if(this.element==null) return null;
		String value=this.keyValues.get(key);
		if(value==null)
		{
			Node n=this.nodeMap.getNamedItem(key);
			// A missing attribute returns null and is not cached, so it is looked up again on the
			// next call.
			if(n==null) return null;
			value=n.getNodeValue();
			if(value!=null)
			{
				// replace ${name} placeholders with application attributes
				int s=value.indexOf("${");
				while(s>=0)
				{
					int p=value.indexOf('}',s);
					String propertyName=value.substring(s+2,p);
					value=StringUtil.replaceStr(value,"${"+propertyName+"}",CoreApplication.getInstance().getAttributeText(propertyName));
					s=value.indexOf("${");
				}
				this.keyValues.put(key,value);
			}
		}
		return value;
	}
	


}
