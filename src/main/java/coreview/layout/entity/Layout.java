/*
 * Holds a named layout: its string parameters are stored as entries of the HashMap itself,
 * alongside a default template and XSL path. Per-device overrides go into separate maps, with an
 * empty device name or "*" meaning the default.
 */
package coreview.layout.entity;

import fenlevex.util.CollectionFactory;
import fenlevex.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class Layout extends HashMap{
    public static final String DEVICE_DEFAULT = "*";

	private static final long serialVersionUID = 7558652479917259797L;
	
	private String name;
	private String template = null;
	private String xsl = null;
	private Map<String, String> templateMap;
	private Map<String, String> xslMap;
	
	public Layout(String name){
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setParam(String key, String val){
		put(key, val);
	}
	
	public String getParam(String key){
		return (String)get(key);
	}
	
	public String getTemplate(){
		return template;
	}

	/**
	 * Null or empty values are ignored here, unlike the two-argument form, which stores whatever
	 * it is given as the default.
	 */
	public void setTemplate(String template) {
		if (template != null && template.length() > 0){
			this.template = template;
		}
	}
	
	public void setTemplate(String device, String template){
		if(StringUtil.hasLength(device) && !DEVICE_DEFAULT.equals(device)){
			if (templateMap == null) templateMap = CollectionFactory.getDefaultMap();
			templateMap.put(device, template);
		} else {
			this.template = template;
		}
	}
	
	/**
	 * Returns only a device override, never the default template; null when no override exists.
	 */
	public String getTemplate(String deviceName){
		if (templateMap == null) return null;
		return templateMap.get(deviceName);
	}

	public void setXslFilepath(String device, String xsl) {
		if (!StringUtil.hasText(xsl)) return;
		
		if(StringUtil.hasLength(device) && !DEVICE_DEFAULT.equals(device)){
			if (xslMap == null) xslMap = CollectionFactory.getDefaultMap();
			xslMap.put(device, xsl);
		} else {
			this.xsl = xsl;
		}
	}
	
	public String getXslFilepath(String deviceName){
		if (xslMap == null) return null;
		return xslMap.get(deviceName);	
	}
	
	/**
	 * Throws NullPointerException for a null argument because equals is called on it; matches the
	 * default or any device template.
	 */
	public boolean hasTemplate(String template){
		return template.equals(this.template) || (templateMap != null && templateMap.containsValue(template));
	}
	
	public String getXslFilepath(){
		return xsl;
	}
	
	/**
	 * True once any device template has been set; XSL overrides alone do not count.
	 */
	public boolean isMultiDevice(){
		if (templateMap == null) return false;
		return true;
	}
}
